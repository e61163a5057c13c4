package com.tormedex.view;

import android.content.Context;
import android.webkit.WebView;

public class WebViewEX extends WebView {

    public WebViewEX(Context context) {
        super(context);
    }

    /**
     * Runs the page's own handler for the action it asked for (bridge type 99), on the UI thread.
     */
    public void handleJsAction() {
        post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:handleJsAction()");
            }
        });
    }

    public void scrollToTop(int scrollY) {
        scrollBy(0, -scrollY);
    }
}
