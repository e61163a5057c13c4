package com.dalreren.recharge.net;

import android.os.AsyncTask;

import com.dalreren.recharge.netbean.PublicResBean;

/**
 * A request of an order, off the UI thread. Subclasses override the typed or the raw forms.
 */
public class NetTask extends AsyncTask {

    protected PublicResBean doInBackground(Void... params) {
        return null;
    }

    protected void onPostExecute(PublicResBean result) {
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return doInBackground((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostExecute((PublicResBean) result);
    }

    public void executeTask(Void... params) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, (Object[]) params);
    }
}
