package com.tormedex.utils;

import android.content.Context;

import com.tormedex.pay.mapping.UtilDalreren;

public class LoginStateUtils {

    /**
     * Whether the user signed in (the sign-in stand-in's state).
     */
    public static boolean isLogin(Context context) {
        return UtilDalreren.getDefault(context).getHasLoginCm(context);
    }
}
