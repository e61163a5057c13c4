/*
 * Bookshelf screen contract that exposes its ShelfAdapter, accepts new book lists, and responds to
 * mode, selection, update and management calls from the presenter.
 */
package app.view;

import adapter.ShelfAdapter;
import base.BaseView;

import com.tormedex.bean.BookInfo;

import java.util.List;

/**
 * 介绍: ShelfView
 */
public interface ShelfView extends BaseView {
    ShelfAdapter getHomeShelfAdapter();

    void setBookShlefMode(int state);

    void setDataAndNotifyForAdapter(List<BookInfo> bookList);

    void setRecycleViewSelection();

    void updateShelfBook();

    void openManager();

    void setShelfBookTaskUIHandle();
}
