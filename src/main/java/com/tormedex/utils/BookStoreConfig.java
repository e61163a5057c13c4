package com.tormedex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and the signed-in user's data.
 */
public class BookStoreConfig {

    private final SharedPreferences sp;

    private BookStoreConfig(Context context) {
        sp = context.getApplicationContext().getSharedPreferences("book_store_config", Context.MODE_PRIVATE);
    }

    public static BookStoreConfig getInstance(Context context) {
        return new BookStoreConfig(context);
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    /**
     * Saves the reading preference chosen in the guide: 1 boy, 2 girl, 0 none.
     */
    public void setReadPreference(int preference) {
        sp.edit().putInt("read_preference", preference).apply();
    }

    /**
     * The preference saved by {@link #setReadPreference(int)}, or -1 before the guide was finished.
     */
    public int getReadPreference() {
        return sp.getInt("read_preference", -1);
    }

    /**
     * 1: the CM pay way's store, else the app's own.
     */
    public int getAppPayWay() {
        return sp.getInt("app_pay_way", 2);
    }

    public String getFeaturesUrl() {
        return getString("features_url", "");
    }

    public String getClassifyUrl() {
        return getString("classify_url", "");
    }

    public String getRankingUrl() {
        return getString("ranking_url", "");
    }

    public String getSearchUrl() {
        return getString("search_url", "");
    }

    /**
     * Whether the book store's tips were shown.
     */
    public boolean isStoreTipsShown() {
        return sp.getBoolean("store_tips_shown", false);
    }

    /**
     * Marks the book store's tips as shown.
     */
    public void setStoreTipsShown() {
        sp.edit().putBoolean("store_tips_shown", true).apply();
    }

    public void clearBookRecord(String bookid) {
        sp.edit().remove("book_record_" + bookid).apply();
    }

    public void clearBookSetting(String bookid) {
        sp.edit().remove("book_setting_" + bookid).apply();
    }

    /**
     * Whether the shelf follows the server's: books taken off it elsewhere go here too.
     */
    public boolean isShelfSyncEnabled() {
        return sp.getBoolean("shelf_sync", false);
    }

    public String getUserId() {
        return getString("user_id", "");
    }

    public void setUserId(String userId) {
        putString("user_id", userId);
    }

    public void setUserRemain(String remain, String unit) {
        sp.edit().putString("remain_sum", remain).putString("price_unit", unit).apply();
    }

    public String getNickName() {
        return getString("nickname", "");
    }

    public String getLevelNo() {
        return getString("level", "");
    }

    /**
     * 0: not signed in, 1: one-tap sign-in (no nickname shown), 2: account.
     */
    public int getLoginType() {
        return Integer.parseInt(getString("login_type", "0"));
    }

    public String getHeadPicUrl() {
        return getString("head_pic_url", "");
    }

    public boolean isHeadPicFromNet() {
        return "1".equals(getString("head_pic_from_net", "0"));
    }
}
