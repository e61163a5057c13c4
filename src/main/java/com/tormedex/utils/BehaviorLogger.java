/*
 * Each event method ends in logEventValue, which writes one info line through alog with event,
 * label and value joined by spaces, while logError goes to alog.error; no method reads its
 * Context.
 */
package com.tormedex.utils;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the analytics service: events are only logged.
 */
public class BehaviorLogger {

    public static void logEventValue(Context context, String event, String label, long value) {
        alog.info("event " + event + " " + label + " " + value);
    }

    public static void logEvent(Context context, String event, String label, int count) {
        logEventValue(context, event, label, count);
    }

    public static void onEvent(Context context, String event, Map<String, String> map, int count) {
        // The map becomes the label through String.valueOf, so a null map is logged as "null".
        logEventValue(context, event, String.valueOf(map), count);
    }

    public static void onEventValue(Context context, String event, int value) {
        logEventValue(context, event, "", value);
    }

    public static void logError(Context context, String error) {
        alog.error("error " + error);
    }
}
