/*
 * Shows the shelf's books in a list that switches between a normal mode and a manage mode, where
 * rows are checked and then deleted together. Books are requested on every resume, and a pull
 * refresh starts the shelf update request. onEvent turns an EventBus message tagged
 * MainShelfPresenterImpl into a new list, keeping the checks of rows already shown, and into an
 * update notice. The presenter gets this fragment as its view and reaches the adapter and the mode
 * switch through the ShelfView methods.
 */
package com.tormedex.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import adapter.ShelfAdapter;
import app.presenter.MainShelfPresenterImpl;
import app.view.ShelfView;

import com.kkyd.R;
import com.tormedex.bean.BookInfo;
import com.tormedex.event.EventBusUtils;
import com.tormedex.utils.BookStoreConfig;
import com.tormedex.view.CustomSwipeRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * Tab 0: the shelf.
 */
public class ShelfFragment extends BaseFragment implements ShelfView {

    private MainShelfPresenterImpl presenter;
    private final ShelfAdapter adapter = new ShelfAdapter();
    private ListView listView;
    private CustomSwipeRefreshLayout refreshLayout;
    private TextView noticeView;
    private Button manageButton;
    private Button deleteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in onCreate rather than as a field, so that activity, set in onAttach which runs
        // before onCreate, is already there.
        presenter = new MainShelfPresenterImpl(activity, this);
        // Registration lasts from onCreate to onDestroy. The two calls must stay paired so the bus
        // does not keep a destroyed fragment.
        EventBus.getDefault().register(this);
        presenter.resetUpdateMarks();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected View initView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_shelf, null);
        listView = view.findViewById(R.id.shelf_list);
        refreshLayout = view.findViewById(R.id.shelf_refresh);
        noticeView = view.findViewById(R.id.shelf_notice);
        manageButton = view.findViewById(R.id.shelf_manage);
        deleteButton = view.findViewById(R.id.shelf_delete);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void setListener() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateShelfBook();
            }
        });
        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openManager();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.deleteCheckedBooks();
                // Leaves manage mode after deleting, so the delete button goes away and rows stop
                // toggling.
                setBookShlefMode(0);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In normal mode a tap does nothing here. In manage mode it flips the book's check
                // and redraws.
                if (adapter.manageMode) {
                    BookInfo book = adapter.getItem(position);
                    book.blnIsChecked = !book.blnIsChecked;
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sort order comes from stored config, "0" when none is saved.
        presenter.loadShelfBooks(BookStoreConfig.getInstance(activity).getString("books_sort", "0"), true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusUtils.EventMessage message) {
        // Only a message of type 10002 tagged MainShelfPresenterImpl is handled; every other
        // message on the bus is ignored.
        if (message.type != 10002 || !"MainShelfPresenterImpl".equals(message.tag)) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<BookInfo> books = (List<BookInfo>) message.bundle.getSerializable("books");
        if (books != null) {
            // keeps checks and highlights of the rows shown, matched by bookid
            for (BookInfo book : books) {
                // Each new book scans the shown rows until the first bookid match. A book missing
                // from the old list keeps its own flags, and one with a null bookid is never
                // matched.
                for (BookInfo shown : adapter.getBooks()) {
                    if (shown != null && book.bookid != null && book.bookid.equals(shown.bookid)) {
                        book.blnIsChecked = shown.blnIsChecked;
                        book.blnIsLightShow = shown.blnIsLightShow;
                        break;
                    }
                }
            }
            setDataAndNotifyForAdapter(books);
        }
        // A missing count reads as 0 and hides the notice. With 2 updates the text is the count,
        // the fixed suffix, a line break and then bigTextBuffer.
        int count = message.bundle.getInt("updateBookNum");
        noticeView.setText(count > 0 ? count + "本书有更新\n" + message.bundle.getString("bigTextBuffer") : "");
        noticeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public ShelfAdapter getHomeShelfAdapter() {
        return adapter;
    }

    /**
     * @param state 1: manage (check and delete), 0: normal
     */
    @Override
    public void setBookShlefMode(int state) {
        // Any state other than 1 means normal mode.
        adapter.manageMode = state == 1;
        deleteButton.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        manageButton.setText(state == 1 ? R.string.shelf_done : R.string.shelf_manage);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setDataAndNotifyForAdapter(List<BookInfo> bookList) {
        adapter.setBooks(bookList);
    }

    @Override
    public void setRecycleViewSelection() {
        listView.setSelection(0);
    }

    @Override
    public void updateShelfBook() {
        // The pull spinner started by a refresh stays on until setShelfBookTaskUIHandle is called.
        presenter.loadMakeUp231Info(BookStoreConfig.getInstance(activity).getString("base_url_limit", ""));
    }

    @Override
    public void openManager() {
        setBookShlefMode(adapter.manageMode ? 0 : 1);
    }

    @Override
    public void setShelfBookTaskUIHandle() {
        refreshLayout.setRefreshing(false);
    }
}
