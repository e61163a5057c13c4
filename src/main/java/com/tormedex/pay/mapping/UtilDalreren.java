/*
 * Holds the H5 pages' config, read once from a raw properties resource into a process-wide
 * instance. It also has helpers for WebView settings and for a per-page-type HTML cache in the app
 * cache directory. downLoadHtmlContent fills that cache in the background. loadDataWithBaseURL
 * reads it back to show a page directly, and shouldInterceptRequest reads it to answer the
 * WebView's own request for the page URL. defaultJavascriptInterface opens the page named in a
 * JSON message.
 */
package com.tormedex.pay.mapping;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.kkyd.R;
import com.tormedex.activity.H5WebActivity;
import com.tormedex.net.RequestApi;
import com.tormedex.net.ServerUrls;
import com.tormedex.utils.BookStoreConfig;
import com.tormedex.utils.FileUtils;
import com.tormedex.utils.alog;

import executor.TaskExecutor;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Config, web settings and the offline cache of the H5 pages (one file a page type).
 */
public class UtilDalreren {

    private static UtilDalreren instance;

    private final Properties config = new Properties();

    private UtilDalreren(Context context) {
        // A failed read is only logged and leaves the config empty, so every confGet then returns
        // an empty string.
        try (InputStream in = context.getResources().openRawResource(R.raw.conf)) {
            config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            alog.printStackTrace(e);
        }
    }

    public static synchronized UtilDalreren getDefault(Context context) {
        if (instance == null) {
            // Only the first caller's context is used to read the config.
            instance = new UtilDalreren(context);
        }
        return instance;
    }

    public String confGet(Context context, String group, String key) {
        String value = config.getProperty(group + "." + key, "");
        // Values starting with "/" are made absolute on the current base, so "/level" becomes the
        // base plus "/level". Other values come back unchanged.
        return value.startsWith("/") ? ServerUrls.getBaseUrl() + value : value;
    }

    public String getProvince(Context context) {
        return BookStoreConfig.getInstance(context).getString("province", "");
    }

    /**
     * Sign-in stand-in: false until a login saves it.
     */
    public boolean getHasLoginCm(Context context) {
        // True only when "1" is stored; an unset value reads as "0" and gives false.
        return "1".equals(BookStoreConfig.getInstance(context).getString("has_login_cm", "0"));
    }

    public void setWebSettings(Context context, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    private static File cacheFile(Context context, int pageType) {
        return new File(context.getCacheDir(), "h5_" + pageType + ".html");
    }

    private static String readCache(Context context, int pageType) {
        try (InputStream in = new FileInputStream(cacheFile(context, pageType))) {
            return new String(FileUtils.readBytes(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any read error, including a missing file, is reported as no cache.
            return null;
        }
    }

    /**
     * Fetches the page in the background and keeps it as the cache of its page type.
     */
    public void downLoadHtmlContent(final Context context, final int pageType, final String url) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String html = RequestApi.readText((HttpURLConnection) new URL(url).openConnection());
                    // The file is opened only after the whole page was read with status 200, so a
                    // failed fetch leaves the earlier copy of that page type in place.
                    try (OutputStream out = new FileOutputStream(cacheFile(context, pageType))) {
                        out.write(html.getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    alog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Shows the cached page; false when there is none.
     */
    public boolean loadDataWithBaseURL(Context context, int pageType, String baseUrl, WebView webView) {
        String html = readCache(context, pageType);
        if (html == null) {
            return false;
        }
        // The base URL lets relative links and resources in the cached HTML resolve against the
        // page's own address.
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
        return true;
    }

    /**
     * Serves the page from its cache, or null.
     */
    public WebResourceResponse shouldInterceptRequest(Context context, WebView view, String baseUrl, String url, int pageType) {
        // Only a request for exactly the base URL is served from cache. For any other request,
        // null lets the WebView load it from the network.
        String html = url.equals(baseUrl) ? readCache(context, pageType) : null;
        return html == null ? null : new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The page's default call: JSON with the url (and title) of a page to open.
     */
    public void defaultJavascriptInterface(Context context, WebView webView, String h5Data) {
        try {
            JSONObject data = new JSONObject(h5Data);
            // A missing url throws and is only logged, so nothing opens; a missing title becomes
            // an empty string.
            H5WebActivity.show((Activity) context, data.getString("url"), data.optString("title"), "h5", false);
        } catch (Exception e) {
            alog.printStackTrace(e);
        }
    }
}
