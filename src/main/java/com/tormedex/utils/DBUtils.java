/*
 * Keeps books, chapter paths, reading records and cached server replies in one SQLite database,
 * opened through a helper that db() builds lazily. All book reads go through queryBooks, which
 * maps each books column onto a BookInfo. All book writes go through values, the reverse mapping,
 * so a new column has to be added to onCreate, values and queryBooks together. Chapter lookups
 * share queryCatelog, which reads the first matching row by column position. The helper's onCreate
 * also seeds the shipped default books.
 */
package com.tormedex.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.kkyd.R;
import com.tormedex.bean.BookInfo;
import com.tormedex.bean.CatelogInfo;
import com.tormedex.bean.HttpCacheInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: books, their chapters, reading records and cached server replies.
 */
public class DBUtils {

    /**
     * Created and replaced only inside the synchronized db(), so concurrent first calls end up
     * sharing one helper.
     */
    private static Helper helper;

    /**
     * The schema version is 1 and onUpgrade does nothing, so a changed onCreate only takes effect
     * on a fresh install.
     */
    private static class Helper extends SQLiteOpenHelper {
        /**
         * Kept so that onCreate can read the default-books resource, and so that db() can compare
         * it with the caller's application context when deciding whether to rebuild the helper.
         */
        final Context context;

        Helper(Context context) {
            super(context, "kkyd.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // bookid is UNIQUE, and updateBook's update-then-insert relies on that to keep one row
            // per book. The AUTOINCREMENT _id records insertion order, which is the shelf's
            // default sort.
            db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookid TEXT UNIQUE, bookname TEXT, author TEXT,"
                    + " bookfrom INTEGER, currentCatelogId TEXT, isUpdate INTEGER, marketStatus INTEGER, payStatus INTEGER,"
                    + " confirmStatus INTEGER, marketId TEXT, isdefautbook INTEGER, hasRead INTEGER, isOnShelf INTEGER,"
                    + " time INTEGER, customSort INTEGER)");
            // The composite key allows one path per chapter of a book. The records table has no
            // key, so it can hold many rows per book, and getLastReadCatelog picks the newest by
            // time.
            db.execSQL("CREATE TABLE catelogs (bookid TEXT, catelogid TEXT, path TEXT, PRIMARY KEY (bookid, catelogid))");
            db.execSQL("CREATE TABLE records (bookid TEXT, catelogid TEXT, time INTEGER)");
            // Because key is the primary key, saveHttpCache can replace a reply in place with
            // CONFLICT_REPLACE.
            db.execSQL("CREATE TABLE httpcache (key TEXT PRIMARY KEY, response TEXT)");
            // The shipped default books: "id|name|author|first chapter"
            String[] books = context.getResources().getStringArray(R.array.default_books);
            for (int i = 0; i < books.length; i++) {
                // split takes a regex, so the bar has to be escaped. An entry with fewer than four
                // fields throws ArrayIndexOutOfBoundsException during creation.
                String[] field = books[i].split("\\|");
                BookInfo book = new BookInfo();
                book.bookid = field[0];
                book.bookname = field[1];
                book.author = field[2];
                book.currentCatelogId = field[3];
                book.bookfrom = 1;
                book.isdefautbook = 2;
                // The resource order becomes the custom sort, so the first entry gets 0 and comes
                // first in getShelfBooksCustomSort.
                book.customSort = i;
                book.time = System.currentTimeMillis();
                // Inserts through the db passed in, because going through db() here would ask the
                // helper for the database it is still creating.
                db.insert("books", null, values(book));
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Returns the helper's writable database, creating the helper on first use or when the
     * caller's application context differs from the one it holds. The data methods call this for
     * each operation instead of keeping a database.
     */
    private static synchronized SQLiteDatabase db(Context context) {
        if (helper == null || helper.context != context.getApplicationContext()) {
            helper = new Helper(context.getApplicationContext());
        }
        return helper.getWritableDatabase();
    }

    /**
     * Maps every BookInfo field except _id, which SQLite assigns. Update and insert both use this
     * mapping, so they always write the same columns.
     */
    private static ContentValues values(BookInfo book) {
        ContentValues values = new ContentValues();
        values.put("bookid", book.bookid);
        values.put("bookname", book.bookname);
        values.put("author", book.author);
        values.put("bookfrom", book.bookfrom);
        values.put("currentCatelogId", book.currentCatelogId);
        values.put("isUpdate", book.isUpdate);
        values.put("marketStatus", book.marketStatus);
        values.put("payStatus", book.payStatus);
        values.put("confirmStatus", book.confirmStatus);
        values.put("marketId", book.marketId);
        values.put("isdefautbook", book.isdefautbook);
        values.put("hasRead", book.hasRead);
        values.put("isOnShelf", book.isOnShelf);
        values.put("time", book.time);
        values.put("customSort", book.customSort);
        return values;
    }

    private static ArrayList<BookInfo> queryBooks(Context context, String where, String[] args, String orderBy) {
        ArrayList<BookInfo> books = new ArrayList<>();
        // A null where returns all rows, and a null orderBy leaves the order to SQLite.
        // try-with-resources closes the cursor even when a column lookup throws.
        try (Cursor c = db(context).query("books", null, where, args, null, null, orderBy)) {
            while (c.moveToNext()) {
                BookInfo book = new BookInfo();
                // getColumnIndexOrThrow makes a missing column fail at once instead of reading
                // index -1.
                book.bookid = c.getString(c.getColumnIndexOrThrow("bookid"));
                book.bookname = c.getString(c.getColumnIndexOrThrow("bookname"));
                book.author = c.getString(c.getColumnIndexOrThrow("author"));
                book.bookfrom = c.getInt(c.getColumnIndexOrThrow("bookfrom"));
                book.currentCatelogId = c.getString(c.getColumnIndexOrThrow("currentCatelogId"));
                book.isUpdate = c.getInt(c.getColumnIndexOrThrow("isUpdate"));
                book.marketStatus = c.getInt(c.getColumnIndexOrThrow("marketStatus"));
                book.payStatus = c.getInt(c.getColumnIndexOrThrow("payStatus"));
                book.confirmStatus = c.getInt(c.getColumnIndexOrThrow("confirmStatus"));
                book.marketId = c.getString(c.getColumnIndexOrThrow("marketId"));
                book.isdefautbook = c.getInt(c.getColumnIndexOrThrow("isdefautbook"));
                book.hasRead = c.getInt(c.getColumnIndexOrThrow("hasRead"));
                book.isOnShelf = c.getInt(c.getColumnIndexOrThrow("isOnShelf"));
                book.time = c.getLong(c.getColumnIndexOrThrow("time"));
                book.customSort = c.getInt(c.getColumnIndexOrThrow("customSort"));
                books.add(book);
            }
        }
        return books;
    }

    /**
     * The shelf in its default order: as the books were added.
     */
    public static ArrayList<BookInfo> getShelfBooks(Context context) {
        // _id rises with each insert, so this lists books in the order they were first added.
        // updateBook keeps a book's _id because it updates the row in place.
        return queryBooks(context, "isOnShelf = 1", null, "_id");
    }

    /**
     * The shelf, newest first by the given column.
     */
    public static ArrayList<BookInfo> getShelfBooksOrderBy(Context context, String column) {
        // The column name is concatenated into ORDER BY rather than bound, so callers must pass an
        // actual books column such as time.
        return queryBooks(context, "isOnShelf = 1", null, column + " DESC");
    }

    public static ArrayList<BookInfo> getShelfBooksCustomSort(Context context) {
        // Sorts by customSort first, and _id breaks ties between books with equal sort values.
        return queryBooks(context, "isOnShelf = 1", null, "customSort, _id");
    }

    public static ArrayList<BookInfo> getBooksNotOnShelf(Context context) {
        return queryBooks(context, "isOnShelf = 0", null, "_id");
    }

    public static ArrayList<BookInfo> getAllBooks(Context context) {
        return queryBooks(context, null, null, "_id");
    }

    public static BookInfo getBook(Context context, String bookid) {
        // bookid is unique, so at most one row comes back. A null result means the book is not
        // stored.
        List<BookInfo> books = queryBooks(context, "bookid = ?", new String[]{bookid}, null);
        return books.isEmpty() ? null : books.get(0);
    }

    /**
     * Writes the book's row, adding it when it is new.
     */
    public static void updateBook(Context context, BookInfo book) {
        // update returns the number of affected rows, and 0 means no row has this bookid, so the
        // book is inserted instead. For example, the first save of a new book updates 0 rows and
        // inserts it; a second save updates 1 row.
        if (db(context).update("books", values(book), "bookid = ?", new String[]{book.bookid}) == 0) {
            db(context).insert("books", null, values(book));
        }
    }

    public static void updateBooks(Context context, List<BookInfo> books) {
        SQLiteDatabase db = db(context);
        // One transaction around all the rows makes the batch all-or-nothing. The nested
        // updateBook calls reach the same database through db(), so they join this transaction.
        db.beginTransaction();
        try {
            for (BookInfo book : books) {
                updateBook(context, book);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void removeBook(Context context, BookInfo book) {
        // Deletes only the books row. The book's chapters and records remain unless deleteCatelogs
        // or deleteBookRecords is also called.
        db(context).delete("books", "bookid = ?", new String[]{book.bookid});
    }

    public static void removeBooks(Context context, List<BookInfo> books) {
        for (BookInfo book : books) {
            removeBook(context, book);
        }
    }

    public static void deleteBookRecords(Context context, List<BookInfo> books) {
        for (BookInfo book : books) {
            db(context).delete("records", "bookid = ?", new String[]{book.bookid});
        }
    }

    /**
     * Reads columns by position, so every query passed in must select bookid, catelogid and path
     * in that order. Returns null when no row matches.
     */
    private static CatelogInfo queryCatelog(Context context, String sql, String[] args) {
        try (Cursor c = db(context).rawQuery(sql, args)) {
            if (!c.moveToFirst()) {
                return null;
            }
            CatelogInfo catelog = new CatelogInfo();
            catelog.bookid = c.getString(0);
            catelog.catelogid = c.getString(1);
            catelog.path = c.getString(2);
            return catelog;
        }
    }

    public static CatelogInfo getCatelog(Context context, String bookid, String catelogid) {
        // String.valueOf returns the same text for a String, except that a null catelogid becomes
        // the text null.
        return queryCatelog(context, "SELECT bookid, catelogid, path FROM catelogs WHERE bookid = ? AND catelogid = ?",
                new String[]{bookid, String.valueOf(catelogid)});
    }

    /**
     * The chapter of the book's newest reading record.
     */
    public static CatelogInfo getLastReadCatelog(Context context, String bookid) {
        // The join drops records whose chapter has no catelogs row. The result is therefore the
        // newest record that still has a stored path, or null if there is none.
        return queryCatelog(context, "SELECT c.bookid, c.catelogid, c.path FROM records r JOIN catelogs c"
                + " ON c.bookid = r.bookid AND c.catelogid = r.catelogid WHERE r.bookid = ? ORDER BY r.time DESC LIMIT 1", new String[]{bookid});
    }

    public static void deleteCatelogs(Context context, String bookid) {
        db(context).delete("catelogs", "bookid = ?", new String[]{bookid});
    }

    public static HttpCacheInfo getHttpCacheInfo(Context context, String key) {
        // Only the response column is selected, hence getString(0); the key is taken from the
        // argument.
        try (Cursor c = db(context).query("httpcache", new String[]{"response"}, "key = ?", new String[]{key}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            HttpCacheInfo info = new HttpCacheInfo();
            info.key = key;
            info.response = c.getString(0);
            return info;
        }
    }

    public static void saveHttpCache(Context context, String key, String response) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("response", response);
        // CONFLICT_REPLACE overwrites any reply already stored under the same key, so each key
        // holds only the latest response.
        db(context).insertWithOnConflict("httpcache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The trace helpers only write debug lines. Passing getStartTime's value to endTrace logs the
     * elapsed wall-clock milliseconds.
     */
    public static void beginTrace(Object who) {
        alog.debug("DB trace begin: " + who);
    }

    public static long getStartTime() {
        return System.currentTimeMillis();
    }

    public static void endTrace(long start, Object who) {
        alog.debug("DB trace end: " + who + " " + (System.currentTimeMillis() - start) + " ms");
    }
}
