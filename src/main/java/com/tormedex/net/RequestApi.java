/*
 * Sends each API call as a UTF-8 JSON body to the URL for its code and parses the reply body as a
 * JSON object. readText is also used for plain page downloads: it turns anything but HTTP 200 into
 * an IOException and disconnects either way. The 231 and 232 calls go through postCached, which
 * stores a reply in the HTTP cache only when its status is "0".
 */
package com.tormedex.net;

import android.content.Context;

import com.tormedex.activity.discover.DiscoverInfo;
import com.tormedex.bean.BookInfo;
import com.tormedex.bean.MakeUp231BeanInfo;
import com.tormedex.utils.BookStoreConfig;
import com.tormedex.utils.DBUtils;
import com.tormedex.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The server's API: every call is a JSON POST through {@link #post(String, JSONObject)}.
 */
public class RequestApi {

    private final Context context;

    private RequestApi(Context context) {
        // Only the application context is kept, so an instance does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    public static RequestApi getInstance(Context context) {
        // Returns a new instance on every call; nothing is shared between them.
        return new RequestApi(context);
    }

    public JSONObject post(String code, JSONObject params) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerUrls.getApiUrl(code)).openConnection();
        // Waits at most 8 s to connect and 15 s between reads; a timeout surfaces as an
        // IOException.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(params.toString().getBytes("UTF-8"));
        }
        // A body that is not a JSON object throws JSONException.
        return new JSONObject(readText(connection));
    }

    /**
     * The body of a successful reply; any other status throws.
     */
    public static String readText(HttpURLConnection connection) throws IOException {
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getURL());
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(FileUtils.readBytes(in), "UTF-8");
            }
        } finally {
            // Runs on both the success and the throw paths, so the connection is released either
            // way.
            connection.disconnect();
        }
    }

    public JSONObject getBookDetail(String bookId) throws IOException, JSONException {
        return post("book", new JSONObject().put("bookid", bookId));
    }

    /**
     * Reply "231" for the shelf's books and the chapter each stands at; a successful one is cached.
     */
    public MakeUp231BeanInfo getMakeUp231Info(String baseUrlLimit) throws IOException, JSONException {
        JSONArray books = new JSONArray();
        for (BookInfo book : DBUtils.getShelfBooks(context)) {
            // Adds one entry per shelf book with its id and current catalog id; an empty shelf
            // sends an empty array.
            books.put(new JSONObject().put("bookid", book.bookid).put("catelogid", book.currentCatelogId));
        }
        return MakeUp231BeanInfo.parse(postCached("231", new JSONObject().put("limit", baseUrlLimit).put("books", books)));
    }

    /**
     * Reply "232", the discover entries for the reading preference; a successful one is cached.
     */
    public DiscoverInfo getDiscoverInfo() throws IOException, JSONException {
        DiscoverInfo info = new DiscoverInfo();
        info.parseJSON(postCached("232", new JSONObject().put("preference", BookStoreConfig.getInstance(context).getReadPreference())));
        return info;
    }

    private JSONObject postCached(String code, JSONObject params) throws IOException, JSONException {
        JSONObject reply = post(code, params);
        // Failed replies are still returned to the caller, just not written to the cache.
        if ("0".equals(reply.optString("status"))) {
            DBUtils.saveHttpCache(context, code, reply.toString());
        }
        return reply;
    }
}
