/*
 * Shows a Toast at once. The resource form resolves its text through the context, and show only
 * forwards to showToast.
 */
package com.iss.view.common;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void showToast(Context context, int resId, int duration) {
        showToast(context, context.getText(resId), duration);
    }

    public static void show(Context context, CharSequence text, int duration) {
        showToast(context, text, duration);
    }
}
