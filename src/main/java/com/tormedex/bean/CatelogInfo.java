package com.tormedex.bean;

/**
 * A chapter of a book; path is its file for a local book.
 */
public class CatelogInfo {
    public String bookid;
    public String catelogid;
    public String path;
}
