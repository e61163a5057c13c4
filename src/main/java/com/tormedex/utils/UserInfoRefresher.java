/*
 * Fetches the user record from the server, keyed by the stored user id, and writes the reply into
 * BookStoreConfig. refresh runs refreshUserInfo on the shared pool, then posts the outcome to the
 * main looper. The listener is therefore called on the UI thread, with the same map the fetch
 * filled.
 */
package com.tormedex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tormedex.net.RequestApi;
import com.tormedex.pay.Listener;

import executor.TaskExecutor;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The server's user info into BookStoreConfig. A new user gets the user id that the server gives.
 */
public class UserInfoRefresher {

    private static final UserInfoRefresher INSTANCE = new UserInfoRefresher();

    public static UserInfoRefresher getInstance() {
        return INSTANCE;
    }

    /**
     * Refreshes in the background; the listener hears the outcome on the UI thread.
     */
    public void refresh(final Context context, final Listener listener) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> map = new HashMap<>();
                boolean success;
                try {
                    refreshUserInfo(map, context, true);
                    success = true;
                } catch (Exception e) {
                    alog.printStackTrace(e);
                    success = false;
                }
                // A final copy is needed because the posted Runnable can only capture effectively
                // final locals.
                final boolean ok = success;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            listener.onSuccess(1, map);
                        } else {
                            listener.onFail(map);
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server and saves the answer; the balance only when withBalance. Fills map with the answer.
     */
    public void refreshUserInfo(Map<String, String> map, Context context, boolean withBalance) throws Exception {
        BookStoreConfig config = BookStoreConfig.getInstance(context);
        JSONObject reply = RequestApi.getInstance(context).post("user", new JSONObject().put("uid", config.getUserId()));
        // Only a status of "0" counts as success. A missing status reads as an empty string, so it
        // also throws.
        if (!"0".equals(reply.optString("status"))) {
            throw new IOException("user info status " + reply.optString("status"));
        }
        // Every reply field is copied as a string, so nested objects arrive as their JSON text.
        for (Iterator<String> keys = reply.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, reply.optString(key));
        }
        // The stored id is replaced by the reply's uid, so a new user's later requests use the id
        // the server gave.
        config.setUserId(map.get("uid"));
        for (String key : new String[]{"nickname", "level", "login_type", "head_pic_url", "head_pic_from_net", "province"}) {
            config.putString(key, map.get(key));
        }
        // When withBalance is false, the saved remain_sum and price_unit are left untouched.
        if (withBalance) {
            config.setUserRemain(map.get("remain_sum"), map.get("price_unit"));
        }
    }
}
