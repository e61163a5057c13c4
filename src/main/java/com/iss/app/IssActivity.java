package com.iss.app;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

public class IssActivity extends FragmentActivity {

    /**
     * Applies the open transition after a startActivity from the given Activity.
     */
    public static void showActivity(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
        }
    }
}
