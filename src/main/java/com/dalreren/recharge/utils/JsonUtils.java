/*
 * Turns a list of string maps into JSON array text, with each map becoming one object.
 */
package com.dalreren.recharge.utils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

public class JsonUtils {

    public static String JSONArrayToString(ArrayList<HashMap<String, String>> list) {
        return new JSONArray(list).toString();
    }
}
