/*
 * Runs the book detail request for the id passed as the first execute argument. On a reply with
 * status "0" it opens the returned url in the H5 page, with the book name as title. Any other
 * outcome, including a thrown error, shows the network toast.
 */
package com.tormedex.net;

import android.app.Activity;
import android.widget.Toast;

import com.iss.view.common.ToastUtils;
import com.kkyd.R;
import com.tormedex.activity.H5WebActivity;
import com.tormedex.utils.alog;

import org.json.JSONObject;

/**
 * Asks the server for a book's detail, then opens its page.
 */
public class BookDetailTask extends NetAsyncTask {

    public BookDetailTask(Activity activity) {
        // Shows a cancelable progress dialog. Cancelling it only closes the dialog, because this
        // constructor leaves cancelWithDialog false.
        super(activity, true, true);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            return RequestApi.getInstance(activity).getBookDetail((String) params[0]);
        } catch (Exception e) {
            alog.printStackTrace(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        JSONObject detail = (JSONObject) result;
        if (detail != null && "0".equals(detail.optString("status"))) {
            H5WebActivity.show(activity, detail.optString("url"), detail.optString("bookname"), "book_detail", false);
        } else {
            ToastUtils.showToast(activity, R.string.net_work_notcool, Toast.LENGTH_SHORT);
        }
    }
}
