package com.dalreren.recharge.bean;

import java.util.HashMap;

/**
 * A message of an order to its screen: what it asks for, with the order's parameters.
 */
public class RechargeMsgResult {

    /**
     * The key of the user id that a paid notice brings.
     */
    public static final String USER_ID = "user_id";

    public int what;

    public final HashMap<String, String> map;

    public RechargeMsgResult(HashMap<String, String> params) {
        map = new HashMap<>(params);
    }
}
