package com.tormedex.bean;

import java.io.Serializable;

/**
 * A book on the device (a row of DBUtils' books table).
 */
public class BookInfo implements Serializable {
    public String bookid;
    public String bookname;
    public String author;
    /**
     * 2: a local book, read from its chapter files.
     */
    public int bookfrom;
    public String currentCatelogId;
    /**
     * 2: new chapters; 3: seen, to be reset to 1.
     */
    public int isUpdate;
    public int marketStatus;
    public int payStatus;
    public int confirmStatus;
    public String marketId;
    /**
     * 2: one of the shipped default books.
     */
    public int isdefautbook;
    public int hasRead;
    public int isOnShelf = 1;
    public long time;
    public int customSort;

    public boolean blnIsChecked;
    public boolean blnIsLightShow;
}
