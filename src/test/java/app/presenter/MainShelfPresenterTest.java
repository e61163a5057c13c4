/*
 * Drives the shelf presenter inside a running main activity, against the database and preferences
 * the app itself uses, and checks sorting, selection, deletion, update marks and the messages it
 * posts. Each test builds the activity, waits for the shelf's first load to finish, and then
 * registers a Collector on the default EventBus, so only messages posted after that point are
 * recorded. The presenter is built on the same activity and shelf fragment the screen shows, so
 * its results and the visible list share one state. Tests that trigger background work poll with
 * TestSupport.waitFor rather than assuming it has finished.
 */
package app.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kkyd.TestSupport;
import com.kkyd.R;
import com.tormedex.activity.Main2Activity;
import com.tormedex.bean.BookInfo;
import com.tormedex.bean.ShelfBookUpdateBean;
import com.tormedex.event.EventBusUtils;
import com.tormedex.fragment.ShelfFragment;
import com.tormedex.utils.BookStoreConfig;
import com.tormedex.utils.DBUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainShelfPresenterTest {

    /**
     * Records every EventMessage posted on the default bus; on and find lock the same instance, so
     * a lookup from the test thread never sees the list while a posting thread is adding to it.
     */
    public static class Collector {
        public final List<EventBusUtils.EventMessage> messages = new ArrayList<>();

        @Subscribe
        public synchronized void on(EventBusUtils.EventMessage message) {
            messages.add(message);
        }

        /**
         * Returns the earliest recorded message of the given type, or null if none has arrived
         * yet, which is why callers use it inside waitFor conditions.
         */
        synchronized EventBusUtils.EventMessage find(int type) {
            return messages.stream().filter(m -> m.type == type).findFirst().orElse(null);
        }
    }

    private ActivityController<Main2Activity> controller;
    private Main2Activity main;
    private ShelfFragment shelf;
    private MainShelfPresenterImpl presenter;
    private final Collector collector = new Collector();

    @Before
    public void setUp() throws Exception {
        TestSupport.stub();
        controller = Robolectric.buildActivity(Main2Activity.class).setup();
        main = controller.get();
        // The shelf is the first fragment the activity's manager holds right after setup.
        shelf = (ShelfFragment) main.getSupportFragmentManager().getFragments().get(0);
        presenter = new MainShelfPresenterImpl(main, shelf);
        // the shelf's own first load and update, before a test changes the books
        TestSupport.waitFor(() -> main.findViewById(R.id.shelf_notice).getVisibility() == View.VISIBLE);
        // Registering after the wait keeps messages from the setup's own load out of the
        // collector, so a find in a test only matches messages posted after that point.
        EventBus.getDefault().register(collector);
    }

    @After
    public void tearDown() {
        // The default bus outlives the test, so without this a collector from an earlier test
        // would keep receiving messages.
        EventBus.getDefault().unregister(collector);
    }

    /**
     * Builds a minimal book with a name derived from its id, e.g. id "7" gives bookname "b7"; time
     * and customSort are what the sort modes order on.
     */
    private static BookInfo book(String id, long time, int customSort) {
        BookInfo book = new BookInfo();
        book.bookid = id;
        book.bookname = "b" + id;
        book.time = time;
        book.customSort = customSort;
        return book;
    }

    /**
     * The app's own getAllBooks runs before kkyd.db is opened directly by path, so raw SQL below
     * writes to the same tables the app reads.
     */
    private SQLiteDatabase db() {
        DBUtils.getAllBooks(main);
        return SQLiteDatabase.openDatabase(main.getDatabasePath("kkyd.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Joins book ids with commas, e.g. books 8 and 7 give "8,7", so a whole order is compared in
     * one assertion.
     */
    private static String ids(List<BookInfo> books) {
        return books.stream().map(b -> b.bookid).collect(Collectors.joining(","));
    }

    private long records(String bookid) {
        return android.database.DatabaseUtils.queryNumEntries(db(), "records", "bookid = ?", new String[]{bookid});
    }

    /**
     * Runs with nothing but the setup's load: two default books are listed, 1001 is marked
     * isUpdate 2 and named in the notice, 1002 is not, and the stored limited URL ends with the
     * limit the presenter asked for.
     */
    @Test
    public void shelfShowsDefaultBooksThenTheServersUpdateNotice() {
        ListView list = main.findViewById(R.id.shelf_list);
        TextView notice = main.findViewById(R.id.shelf_notice);
        assertEquals("1本书有更新\n《星河彼岸》有更新", notice.getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, DBUtils.getBook(main, "1001").isUpdate);
        assertFalse(DBUtils.getBook(main, "1002").isUpdate == 2);
        assertTrue(BookStoreConfig.getInstance(main).getString("base_url_limit", "").endsWith("?limit=3"));
    }

    /**
     * Book 7 has time 300 and customSort 9, book 8 has time 900 and customSort -1; mode "2" puts 8
     * first and 7 last, mode "1" ends with 8 then 7, and an unknown mode "9" returns null.
     */
    @Test
    public void sortsDropMissingLocalBooksAndKeepChecks() {
        DBUtils.updateBooks(main, Arrays.asList(book("7", 300, 9), book("8", 900, -1)));
        assertEquals("1001,1002,7,8", ids(presenter.getBooksBySort(main, "0")));
        assertTrue(ids(presenter.getBooksBySort(main, "1")).endsWith(",8,7"));
        assertEquals("8,1001,1002,7", ids(presenter.getBooksBySort(main, "2")));
        assertNull(presenter.getBooksBySort(main, "9"));

        // A book with bookfrom 2 whose current catalog row points at a file that does not exist;
        // buildShelfList leaves it out of the result and deletes that catalog row.
        BookInfo local = book("9", 1, 1);
        local.bookfrom = 2;
        local.currentCatelogId = "c1";
        DBUtils.updateBook(main, local);
        db().execSQL("INSERT INTO catelogs VALUES ('9', 'c1', ?)", new Object[]{new File(main.getFilesDir(), "gone.txt").getPath()});
        shelf.getHomeShelfAdapter().setBooks(presenter.getBooksBySort(main, "0"));
        // In mode "0" order index 3 is book 8; its check must carry over into the rebuilt list
        // while book 7 at index 2 stays unchecked.
        shelf.getHomeShelfAdapter().getBooks().get(3).blnIsChecked = true;
        List<BookInfo> built = presenter.buildShelfList(main, "0", shelf.getHomeShelfAdapter());
        assertEquals("1001,1002,7,8", ids(built));
        assertTrue(built.get(3).blnIsChecked);
        assertFalse(built.get(2).blnIsChecked);
        assertNull(DBUtils.getCatelog(main, "9", "c1"));
    }

    /**
     * Checks made in manage mode must still hold after a pause and resume brings in the server's
     * update result, and deleting then removes both books.
     */
    @Test
    public void checksSurviveTheServersUpdateAfterAResume() {
        ListView list = main.findViewById(R.id.shelf_list);
        main.findViewById(R.id.shelf_manage).performClick();
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        controller.pause().resume();
        // The reference comparison waits until the adapter holds the exact list carried in the
        // 10002 message, not merely until the message exists, so the check flags are read from the
        // updated list.
        TestSupport.waitFor(() -> collector.find(10002) != null
                && shelf.getHomeShelfAdapter().getBooks() == collector.find(10002).bundle.getSerializable("books"));
        assertTrue(shelf.getHomeShelfAdapter().getItem(0).blnIsChecked && shelf.getHomeShelfAdapter().getItem(1).blnIsChecked);

        main.findViewById(R.id.shelf_delete).performClick();
        assertNull(DBUtils.getBook(main, "1001"));
        assertNull(DBUtils.getBook(main, "1002"));
    }

    /**
     * A book with isOnShelf 0 loses its reading records on every load, but its row is deleted only
     * once the shelf_sync preference is true.
     */
    @Test
    public void offShelfBooksLoseRecordsAlwaysAndRowsOnlyWithSync() {
        BookInfo off = book("5", 1, 1);
        off.isOnShelf = 0;
        DBUtils.updateBook(main, off);
        db().execSQL("INSERT INTO records VALUES ('5', 'c', 1)");
        presenter.loadShelfBooks("0", false);
        TestSupport.waitFor(() -> records("5") == 0);
        assertNotNull(DBUtils.getBook(main, "5"));

        main.getSharedPreferences("book_store_config", Context.MODE_PRIVATE).edit().putBoolean("shelf_sync", true).commit();
        presenter.loadShelfBooks("0", false);
        TestSupport.waitFor(() -> DBUtils.getBook(main, "5") == null);
    }

    /**
     * Seeds every trace of book 1001: a record row, two preferences keyed by its id and a
     * directory on external storage; mkdirs must succeed, so the directory cannot exist
     * beforehand.
     */
    @Test
    public void deleteCheckedBooksRemovesRowsRecordsSettingsAndFiles() {
        db().execSQL("INSERT INTO records VALUES ('1001', '1001-1', 1)");
        main.getSharedPreferences("book_store_config", Context.MODE_PRIVATE).edit()
                .putString("book_record_1001", "r").putString("book_setting_1001", "s").commit();
        File files = new File(Environment.getExternalStorageDirectory() + "/.ishugui/books/1001");
        assertTrue(files.mkdirs());
        main.findViewById(R.id.shelf_manage).performClick();
        // The adapter is filled from the database so item 0 is book 1001 when it is clicked.
        shelf.getHomeShelfAdapter().setBooks(DBUtils.getShelfBooks(main));
        ListView list = main.findViewById(R.id.shelf_list);
        list.performItemClick(null, 0, 0);
        main.findViewById(R.id.shelf_delete).performClick();

        assertNull(DBUtils.getBook(main, "1001"));
        assertEquals(0, records("1001"));
        assertNull(BookStoreConfig.getInstance(main).getString("book_record_1001", null));
        assertNull(BookStoreConfig.getInstance(main).getString("book_setting_1001", null));
        assertFalse(files.exists());
        assertEquals("1002", ids(shelf.getHomeShelfAdapter().getBooks()));
    }

    /**
     * resetUpdateMarks runs in the background, so the test polls until isUpdate 3 has become 1.
     */
    @Test
    public void resetTurnsThreeIntoOne() {
        BookInfo seen = DBUtils.getBook(main, "1002");
        seen.isUpdate = 3;
        DBUtils.updateBook(main, seen);
        presenter.resetUpdateMarks();
        TestSupport.waitFor(() -> DBUtils.getBook(main, "1002").isUpdate == 1);
    }

    /**
     * Both server statuses carry only bookid and newChapter; a local marketStatus of 3 is kept,
     * while a local 1 becomes 0 with payStatus and confirmStatus both set to 1.
     */
    @Test
    public void mergingStatusesKeepsAValidLocalOneAndMarksALostPurchase() {
        BookInfo campaign = DBUtils.getBook(main, "1001");
        campaign.marketStatus = 3;
        BookInfo paid = DBUtils.getBook(main, "1002");
        paid.marketStatus = 1;
        DBUtils.updateBooks(main, Arrays.asList(campaign, paid));
        ShelfBookUpdateBean bean = new ShelfBookUpdateBean();
        for (String id : new String[]{"1001", "1002"}) {
            ShelfBookUpdateBean.ShelfBookStatus status = new ShelfBookUpdateBean.ShelfBookStatus();
            status.bookid = id;
            status.newChapter = 1;
            bean.shelfBookStatus.add(status);
        }
        presenter.sendUpdateResult(main, 10002, "t", bean, null);
        TestSupport.waitFor(() -> collector.find(10002) != null);
        assertEquals(3, DBUtils.getBook(main, "1001").marketStatus);
        BookInfo lost = DBUtils.getBook(main, "1002");
        assertEquals(0, lost.marketStatus);
        assertEquals(1, lost.payStatus);
        assertEquals(1, lost.confirmStatus);
    }

    /**
     * Book 34 is marked read and has a catalog and record row for chapter 56, so it appears in
     * idStrs as "34:56", after the two default books, each entry followed by a comma.
     */
    @Test
    public void bookIdsCacheInfoAndTheNotification() throws Exception {
        BookInfo read = book("34", 1, 1);
        read.hasRead = 1;
        DBUtils.updateBook(main, read);
        db().execSQL("INSERT INTO catelogs VALUES ('34', '56', '')");
        db().execSQL("INSERT INTO records VALUES ('34', '56', 1)");
        presenter.sendBookIds(main, 10005, "t");
        TestSupport.waitFor(() -> collector.find(10005) != null);
        assertEquals("1001-def,1002-def,34:56,", collector.find(10005).bundle.getString("idStrs"));

        // With the cache table empty no 10009 message is expected; the fixed sleep gives any
        // message time to arrive, since waitFor cannot wait for something to stay absent.
        db().execSQL("DELETE FROM httpcache");
        presenter.sendCacheInfo(main, "t");
        Thread.sleep(300);
        assertNull(collector.find(10009));

        // The notification text names the book the server reported as updated in setup.
        presenter.updateNotification();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals("《星河彼岸》", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
    }
}
