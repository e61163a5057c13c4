/*
 * Robolectric tests of the discover screen. A real Main2Activity hosts a DiscoverPresenterImpl
 * wired to a recording view. Each test asserts the exact order of view calls for four cases:
 * cached data, no network, a failed request and an unsuccessful reply. Cache rows are seeded and
 * checked under the key that the presenter's results depend on.
 */
package app.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import app.view.DiscoverView;

import com.kkyd.TestSupport;
import com.kkyd.R;
import com.tormedex.activity.Main2Activity;
import com.tormedex.activity.discover.DiscoverInfo;
import com.tormedex.utils.BookStoreConfig;
import com.tormedex.utils.DBUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiscoverPresenterTest {

    /**
     * A successful cached reply with one entry. When it is seeded before a load, it is expected as
     * the first data call.
     */
    private static final String CACHED = "{\"status\":\"0\",\"items\":[{\"title\":\"旧\",\"url\":\"u\"}]}";

    /**
     * Records what the presenter shows, in order.
     */
    private static class RecordingView implements DiscoverView {
        final Activity activity;
        /**
         * The list is synchronized because load polls its size while the presenter may add to it
         * from other threads.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        RecordingView(Activity activity) {
            this.activity = activity;
        }

        public Context getContext() {
            return activity;
        }

        public void showLoadDataDialog() {
            calls.add("loading");
        }

        public void dismissLoadDataDialog() {
            calls.add("dismiss");
        }

        public void showNoNetConnectView() {
            calls.add("nonet");
        }

        public void setDiscoverData(DiscoverInfo info) {
            StringBuilder titles = new StringBuilder();
            for (int i = 0; info != null && i < info.items.size(); i++) {
                titles.append(info.items.get(i).title).append(';');
            }
            // A null info is recorded as clear. Otherwise the titles are joined with semicolons,
            // so one cached entry becomes data: followed by its title and a semicolon.
            calls.add(info == null ? "clear" : "data:" + titles);
        }
    }

    private Main2Activity main;
    private RecordingView view;

    @Before
    public void setUp() throws Exception {
        TestSupport.stub();
        // setup takes the activity through create, start and resume, so its views exist before the
        // tests click them.
        main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        view = new RecordingView(main);
    }

    @After
    public void tearDown() throws Exception {
        // Undoes setOnline(false) and calls stub again before the next test runs.
        TestSupport.setOnline(true);
        TestSupport.stub();
    }

    /**
     * Waits until the expected number of calls arrive, then sleeps and waits once more. Any extra
     * late call then appears in the returned list and fails the exact comparison.
     */
    private List<String> load(int calls) throws InterruptedException {
        new DiscoverPresenterImpl(view).loadDiscover();
        TestSupport.waitFor(() -> view.calls.size() >= calls);
        Thread.sleep(300);
        TestSupport.waitFor(() -> true);
        return view.calls;
    }

    @Test
    public void discoverTabShowsTheServersEntries() {
        main.findViewById(R.id.tab_discover).performClick();
        ListView list = main.findViewById(R.id.discover_list);
        // Waits for the server's two entries, then checks the first title and that the no-network
        // view stays hidden.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("活动中心", list.getAdapter().getItem(0));
        assertEquals(View.GONE, main.findViewById(R.id.discover_no_net).getVisibility());
    }

    @Test
    public void cachedDataComesFirstThenTheServers() throws Exception {
        DBUtils.saveHttpCache(main, "232", CACHED);
        // Order matters here: the cached data shows before the dialog is dismissed, and the
        // server's two entries replace it afterwards.
        assertEquals("[loading, data:旧;, dismiss, data:活动中心;本周热读;]", load(4).toString());
    }

    @Test
    public void noCacheAndNoNetworkShowsNoNetworkAndSendsNothing() throws Exception {
        TestSupport.setOnline(false);
        // With nothing cached and the device offline, the view shows no-network and is then
        // cleared, and no cache row is written.
        assertEquals("[loading, nonet, clear]", load(3).toString());
        assertNull(DBUtils.getHttpCacheInfo(main, "232"));
    }

    @Test
    public void aFailedRequestKeepsCachedDataOrShowsNoNetworkAndToast() throws Exception {
        // Points the server at a port where the request fails.
        System.setProperty("kkyd.server", "http://localhost:1");
        DBUtils.saveHttpCache(main, "232", CACHED);
        assertEquals("[loading, data:旧;, dismiss]", load(3).toString());
        // With cached data, a failed request shows no toast. An empty cached string then counts as
        // no data, so the second load shows no-network and a toast.
        assertNull(ShadowToast.getLatestToast());

        DBUtils.saveHttpCache(main, "232", "");
        view = new RecordingView(main);
        assertEquals("[loading, nonet]", load(2).toString());
        assertEquals(main.getString(R.string.net_work_notcool), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnsuccessfulReplyClearsTheViewButKeepsTheCache() throws Exception {
        // a preference that the server has no entries for
        BookStoreConfig.getInstance(main).setReadPreference(3);
        DBUtils.saveHttpCache(main, "232", CACHED);
        // The cache is shown first, then the unsuccessful reply clears the view while the cached
        // reply stays stored unchanged.
        assertEquals("[loading, data:旧;, dismiss, clear]", load(4).toString());
        assertEquals(CACHED, DBUtils.getHttpCacheInfo(main, "232").response);
    }
}
