/*
 * Shows one web page under a title bar, with the whole layout built in code. onCreate calls getUrl
 * and getPageTitle once, so a subclass changes the page and title by overriding them. The title
 * view carries R.id.title_text, so a subclass can find it later.
 */
package com.tormedex.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iss.app.IssActivity;
import com.kkyd.R;
import com.tormedex.pay.mapping.UtilDalreren;

/**
 * A web page (extra "url") under a title bar (extra "notiTitle").
 */
public class CenterDetailActivity extends IssActivity {

    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setId(R.id.title_text);
        title.setText(getPageTitle());
        title.setTextSize(18);
        title.setPadding(24, 24, 24, 24);
        title.setBackgroundResource(R.color.title_bg);
        title.setTextColor(getResources().getColor(R.color.title_text));
        root.addView(title, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        webView = new WebView(this);
        root.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(root);
        // The settings are applied before the client is set and the page is loaded, so the first
        // load already uses them.
        UtilDalreren.getDefault(this).setWebSettings(this, webView);
        // With a WebViewClient set, links load inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getUrl());
    }

    protected String getUrl() {
        return getIntent().getStringExtra("url");
    }

    protected String getPageTitle() {
        return getIntent().getStringExtra("notiTitle");
    }
}
