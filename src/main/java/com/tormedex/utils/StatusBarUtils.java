/*
 * Paints the activity's status bar with the title background color from resources.
 */
package com.tormedex.utils;

import android.app.Activity;

import com.kkyd.R;

public class StatusBarUtils {

    public static void initStatusBar(Activity activity) {
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.title_bg));
    }
}
