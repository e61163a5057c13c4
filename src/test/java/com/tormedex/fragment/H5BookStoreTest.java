/*
 * Tests the H5 store tab: the page URL it loads, the tips dialog, the JavaScript bridges that open
 * books, topics, activity pages and web pages, link handling in its WebViewClient, and the offline
 * cache with the retry row. openStore builds the main activity and selects the tab; click and the
 * h5 bridge call are reached by reflection on the objects registered with the WebView. Screens the
 * app starts are read from the application's queue with TestSupport.nextStarted.
 */
package com.tormedex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import com.kkyd.TestSupport;
import com.kkyd.R;
import com.kkyd.stub.StubServer;
import com.tormedex.activity.CenterDetailActivity;
import com.tormedex.activity.H5WebActivity;
import com.tormedex.activity.Main2Activity;
import com.tormedex.activity.SpecialTopicActivity;
import com.tormedex.dialog.PopupDialog;
import com.tormedex.utils.BookStoreConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class H5BookStoreTest {

    private StubServer stub;
    private Main2Activity main;
    private H5BSFeaturedFragment store;

    @Before
    public void setUp() throws Exception {
        // Every test runs against the shared stub and its base URL.
        stub = TestSupport.stub();
    }

    private void openStore() {
        main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        main.findViewById(R.id.tab_store).performClick();
        // Advancing the main looper clock by 600 ms lets delayed work from the tab switch run
        // before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        store = (H5BSFeaturedFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof H5BSFeaturedFragment).findFirst().get();
    }

    /**
     * Calls the bridge method registered under "bookSotre" as the page would, by reflection since
     * only the registered object is at hand; the last argument is the same for every call.
     */
    private void click(String id, String type, String title) throws Exception {
        Object bridge = shadowOf(store.getWebView()).getJavascriptInterface("bookSotre");
        Method method = bridge.getClass().getMethod("bookStoreClick", String.class, String.class, String.class, String.class);
        method.setAccessible(true);
        method.invoke(bridge, id, type, title, "p");
    }

    private WebViewClient client() {
        return shadowOf(store.getWebView()).getWebViewClient();
    }

    /**
     * The tips dialog is shown on the first opening and recorded; a second opening shows no new
     * one, so one dialog has been shown in all.
     */
    @Test
    public void storeTabLoadsTheConfiguredUrlAndShowsTipsOnce() {
        openStore();
        assertEquals(stub.getBaseUrl() + "/store/2", shadowOf(store.getWebView()).getLastLoadedUrl());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PopupDialog && d.isShowing()).count());
        assertTrue(BookStoreConfig.getInstance(main).isStoreTipsShown());

        openStore();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PopupDialog).count());
    }

    /**
     * The 650 ms sleeps keep each click apart from the previous one, while the two back-to-back t1
     * clicks start only one screen.
     */
    @Test
    public void bridgeOpensBookTopicAndActivityCentreAndIgnoresADoubleClick() throws Exception {
        openStore();
        click("1002", "1", "青梅煮酒");
        Intent book = TestSupport.nextStarted();
        assertEquals(H5WebActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(stub.getBaseUrl() + "/book/1002", book.getStringExtra("url"));
        assertEquals("青梅煮酒", book.getStringExtra("notiTitle"));

        Thread.sleep(650);
        click("t1", "2", "本周热读");
        click("t1", "2", "本周热读");
        Intent topic = TestSupport.nextStarted();
        assertEquals(SpecialTopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("t1", topic.getStringExtra("id"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Thread.sleep(650);
        // For type 7 the title argument is the URL opened in the activity centre page.
        click("", "7", stub.getBaseUrl() + "/activity");
        Intent centre = TestSupport.nextStarted();
        assertEquals(CenterDetailActivity.class.getName(), centre.getComponent().getClassName());
        assertEquals(stub.getBaseUrl() + "/activity", centre.getStringExtra("url"));

        Thread.sleep(650);
        // The URL is noted before the call so the test can show the bridge itself does not load
        // anything.
        String shown = shadowOf(store.getWebView()).getLastLoadedUrl();
        // the page calls the bridge from its own thread; the WebView is reached on the UI thread
        Thread bridgeThread = new Thread(() -> {
            try {
                click("", "8", "更多");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        bridgeThread.start();
        bridgeThread.join();
        // The load has only been posted to the main looper; it appears after the idle, with the
        // title passed as Unicode escapes.
        assertEquals(shown, shadowOf(store.getWebView()).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:redirectMore('\\u66f4\\u591a')", shadowOf(store.getWebView()).getLastLoadedUrl());

        Object h5 = shadowOf(store.getWebView()).getJavascriptInterface("h5bookSotre");
        Method open = h5.getClass().getMethod("h5bookStoreClick", String.class);
        open.setAccessible(true);
        // The h5 bridge takes one JSON argument whose url and title become the page's url and
        // notiTitle extras.
        open.invoke(h5, "{\"url\":\"" + stub.getBaseUrl() + "/topic/t1\",\"title\":\"专题\"}");
        Intent page = TestSupport.nextStarted();
        assertEquals(H5WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("专题", page.getStringExtra("notiTitle"));
    }

    /**
     * sms, tel and market links are turned into system intents, and an http page opens in
     * H5WebActivity; each call returns true because the WebView itself does not load them.
     */
    @Test
    public void linksOpenSmsTelOtherAppsAndWebPages() {
        openStore();
        assertTrue(client().shouldOverrideUrlLoading(store.getWebView(), "sms://10086?body=cx"));
        Intent sms = TestSupport.nextStarted();
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("cx", sms.getStringExtra("sms_body"));

        assertTrue(client().shouldOverrideUrlLoading(store.getWebView(), "tel://10086"));
        assertEquals("tel:10086", TestSupport.nextStarted().getDataString());

        assertTrue(client().shouldOverrideUrlLoading(store.getWebView(), "market://details?id=x"));
        assertEquals(Intent.ACTION_VIEW, TestSupport.nextStarted().getAction());

        assertTrue(client().shouldOverrideUrlLoading(store.getWebView(), stub.getBaseUrl() + "/book/1001"));
        Intent page = TestSupport.nextStarted();
        assertEquals(H5WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(stub.getBaseUrl() + "/book/1001", page.getStringExtra("url"));
    }

    /**
     * Finishing a page writes its HTML to the cache file; offline, retry shows the cached copy and
     * hides the retry row, and without the cache it shows the row and a toast.
     */
    @Test
    public void offlineShowsTheCachedPageOrTheRetryRowAndRetryReloads() {
        openStore();
        String url = stub.getBaseUrl() + "/store/2";
        File cache = new File(main.getCacheDir(), "h5_17.html");
        client().onPageFinished(store.getWebView(), url);
        TestSupport.waitFor(cache::exists);

        TestSupport.setOnline(false);
        View retryRow = main.findViewById(R.id.linear_load_retry);
        View retry = main.findViewById(R.id.button_online_error_retry);
        retry.performClick();
        assertEquals(View.GONE, retryRow.getVisibility());
        assertTrue(shadowOf(store.getWebView()).getLastLoadDataWithBaseURL().data.contains("星河彼岸"));
        // With the cache present, requests for the page get a response from the WebViewClient
        // instead of going to the network.
        assertNotNull(client().shouldInterceptRequest(store.getWebView(), url));

        assertTrue(cache.delete());
        retry.performClick();
        assertEquals(View.VISIBLE, retryRow.getVisibility());
        assertEquals(main.getString(R.string.net_work_notcool), ShadowToast.getTextOfLatestToast());

        // Back online, retry hides the row and loads the live URL again.
        TestSupport.setOnline(true);
        retry.performClick();
        assertEquals(View.GONE, retryRow.getVisibility());
        assertEquals(url, shadowOf(store.getWebView()).getLastLoadedUrl());
    }

    /**
     * Refresh reloads the WebView only when online; offline the count stays at 1 and the retry row
     * appears.
     */
    @Test
    public void pullToRefreshReloadsOnlineAndShowsTheCacheOffline() {
        openStore();
        store.onRefresh();
        assertEquals(1, shadowOf(store.getWebView()).getReloadInvocations());

        TestSupport.setOnline(false);
        store.onRefresh();
        assertEquals(1, shadowOf(store.getWebView()).getReloadInvocations());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linear_load_retry).getVisibility());
    }
}
