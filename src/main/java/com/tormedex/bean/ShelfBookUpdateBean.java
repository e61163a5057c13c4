/*
 * Parses the shelf update reply into two base URLs and one entry per element of "books". Each
 * entry holds the book's id, its new-chapter flag, its market status and its market id. Absent
 * strings become empty and absent numbers zero, except newChapter.
 */
package com.tormedex.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's word on the shelf's books ("231").
 */
public class ShelfBookUpdateBean {
    public List<ShelfBookStatus> shelfBookStatus = new ArrayList<>();
    public String baseUrl;
    public String baseUrlLimit;

    public static class ShelfBookStatus {
        public String bookid;
        /**
         * 0: the server has a newer chapter.
         */
        public int newChapter;
        public int marketStatus;
        public String marketId;
    }

    public static ShelfBookUpdateBean parse(JSONObject json) {
        ShelfBookUpdateBean bean = new ShelfBookUpdateBean();
        bean.baseUrl = json.optString("baseUrl");
        bean.baseUrlLimit = json.optString("baseUrlLimit");
        JSONArray books = json.optJSONArray("books");
        // A missing "books" array gives an empty list.
        for (int i = 0; books != null && i < books.length(); i++) {
            JSONObject book = books.optJSONObject(i);
            ShelfBookStatus status = new ShelfBookStatus();
            status.bookid = book.optString("bookid");
            // Defaults to 1 when absent, so a book counts as having a newer chapter only when the
            // server sends 0.
            status.newChapter = book.optInt("newChapter", 1);
            status.marketStatus = book.optInt("marketStatus");
            status.marketId = book.optString("marketId");
            bean.shelfBookStatus.add(status);
        }
        return bean;
    }
}
