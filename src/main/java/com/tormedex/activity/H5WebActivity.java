package com.tormedex.activity;

import android.app.Activity;
import android.content.Intent;

import com.tormedex.utils.BehaviorLogger;

/**
 * A page that the book store or a pay way opens.
 */
public class H5WebActivity extends CenterDetailActivity {

    /**
     * @param from      who opens it, for the statistics
     * @param hideTitle whether the title bar is left out
     */
    public static void show(Activity activity, String url, String title, String from, boolean hideTitle) {
        BehaviorLogger.logEvent(activity, "h5_open", from, 1);
        Intent intent = new Intent(activity, H5WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("notiTitle", title);
        intent.putExtra("hideTitle", hideTitle);
        activity.startActivity(intent);
        showActivity(activity);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getIntent().getBooleanExtra("hideTitle", false)) {
            findViewById(com.kkyd.R.id.title_text).setVisibility(android.view.View.GONE);
        }
    }
}
