/*
 * Thin wrappers over android.util.Log that tag every line kkyd. printStackTrace logs at error
 * level with an empty message, so the trace carries the content.
 */
package com.tormedex.utils;

import android.util.Log;

/**
 * The app's log.
 */
public class alog {
    private static final String TAG = "kkyd";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void printStackTrace(Throwable e) {
        Log.e(TAG, "", e);
    }

    public static String getStackTraceString(Throwable e) {
        return Log.getStackTraceString(e);
    }
}
