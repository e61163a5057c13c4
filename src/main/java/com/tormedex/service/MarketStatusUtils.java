package com.tormedex.service;

import android.content.Context;

import com.tormedex.utils.BookStoreConfig;

/**
 * A book's market status: 0 for sale, 1 paid, 2 free, 3 limited-time free (a campaign the client keeps).
 */
public class MarketStatusUtils {

    public static boolean isValidStatus(int status) {
        return status == 3;
    }

    public static boolean isPaidStatus(int status) {
        return status == 1;
    }

    public static void saveBaseUrl(Context context, String baseUrl, String baseUrlLimit) {
        BookStoreConfig config = BookStoreConfig.getInstance(context);
        config.putString("base_url", baseUrl);
        config.putString("base_url_limit", baseUrlLimit);
    }
}
