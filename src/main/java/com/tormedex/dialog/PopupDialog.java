/*
 * A dialog holding one padded text with the store tips; a touch outside dismisses it.
 */
package com.tormedex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.kkyd.R;

/**
 * The book store's first-visit tips.
 */
public class PopupDialog extends Dialog {

    private final View content;

    public PopupDialog(Context context) {
        super(context);
        TextView text = new TextView(context);
        text.setText(R.string.store_tips);
        text.setPadding(40, 40, 40, 40);
        content = text;
        setContentView(content);
        setCanceledOnTouchOutside(true);
    }

    /**
     * The dialog's height.
     */
    public int getDialogHeight() {
        // The content is measured with no size limit, so the result is the text's own height plus
        // padding. It can be read before the dialog is shown.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return content.getMeasuredHeight();
    }
}
