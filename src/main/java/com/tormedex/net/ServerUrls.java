/*
 * Builds every server URL from a base read from a system property on each call, with a built-in
 * default when the property is unset. For example, getApiUrl("231") gives that base followed by
 * "/api/231".
 */
package com.tormedex.net;

/**
 * The server's addresses: system property kkyd.server, else the stub server's default port.
 */
public class ServerUrls {

    public static String getBaseUrl() {
        return System.getProperty("kkyd.server", "http://localhost:8765");
    }

    public static String getApiUrl(String code) {
        return getBaseUrl() + "/api/" + code;
    }

    public static String getTopicUrl(String id) {
        return getBaseUrl() + "/topic/" + id;
    }

    public static String getLevelCenterUrl() {
        return getBaseUrl() + "/level";
    }

    public static String getLoginUrl() {
        return getBaseUrl() + "/login";
    }

    public static String getRechargeRecordUrl(String userId) {
        return getBaseUrl() + "/records/" + userId;
    }
}
