package com.tormedex.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * A background task of a screen, with a progress dialog while it runs when asked for one.
 * Subclasses override doInBackground(Object[]) and onPostExecute(Object).
 */
public class NetAsyncTask extends AsyncTask {

    protected Activity activity;

    /**
     * The failure of the last run, if any.
     */
    protected String exception;

    private final boolean progress;
    private final boolean cancelable;
    private final String message;
    private final boolean cancelWithDialog;
    private ProgressDialog dialog;

    public NetAsyncTask(Activity activity, boolean progress, boolean cancelable) {
        this(activity, progress, cancelable, null, false);
    }

    /**
     * @param message          the dialog's text, null for the default
     * @param cancelWithDialog whether cancelling the dialog cancels the task
     */
    public NetAsyncTask(Activity activity, boolean progress, boolean cancelable, String message, boolean cancelWithDialog) {
        this.activity = activity;
        this.progress = progress;
        this.cancelable = cancelable;
        this.message = message;
        this.cancelWithDialog = cancelWithDialog;
    }

    public AsyncTask executeNew(Object... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    @Override
    protected void onPreExecute() {
        if (progress && activity != null && !activity.isFinishing()) {
            dialog = ProgressDialog.show(activity, null, message == null ? "加载中..." : message, true, cancelable,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            if (cancelWithDialog) {
                                cancel(true);
                            }
                        }
                    });
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        dismissDialog();
    }

    @Override
    protected void onCancelled() {
        dismissDialog();
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
