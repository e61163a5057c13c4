/*
 * Formats the current time as yyyy-MM-dd HH:mm:ss, with a new formatter on each call.
 */
package com.dalreren.recharge.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static String getFormatDate1() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }
}
