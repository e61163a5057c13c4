package com.dalreren.recharge.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class SystemUtils {

    /**
     * The WeChat app's version name, or "" when it is absent.
     */
    public static String getWechatMobileVesion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.tencent.mm", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
