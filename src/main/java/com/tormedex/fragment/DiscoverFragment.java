/*
 * Shows the discover entries as a plain text list inside a pull-to-refresh layout, with a loading
 * view and a no-network view in the same layout. The first onShow asks the presenter for the
 * initial load. Pulling down or tapping the no-network view asks it to refresh. The presenter
 * answers through the DiscoverView methods below, which switch the loading, refreshing and
 * no-network states and refill the adapter.
 */
package com.tormedex.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.presenter.DiscoverPresenter;
import app.presenter.DiscoverPresenterImpl;
import app.view.DiscoverView;

import com.kkyd.R;
import com.tormedex.activity.discover.DiscoverInfo;
import com.tormedex.view.CustomSwipeRefreshLayout;

/**
 * Tab 2: discover. The presenter calls the view from its background thread: each call is posted to the UI thread.
 */
public class DiscoverFragment extends BaseFragment implements DiscoverView {

    /**
     * Created at construction with this fragment as its view, while the view fields its callbacks
     * touch are set only later, in initView.
     */
    private final DiscoverPresenter presenter = new DiscoverPresenterImpl(this);
    private ArrayAdapter<String> adapter;
    private CustomSwipeRefreshLayout refreshLayout;
    private View noNetView;
    private View loadingView;
    /**
     * Guards the first load: it is set on the first onShow, so later shows do not reload and new
     * data only comes from a refresh.
     */
    private boolean loaded;

    @Override
    protected View initView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_discover, null);
        refreshLayout = view.findViewById(R.id.discover_refresh);
        noNetView = view.findViewById(R.id.discover_no_net);
        loadingView = view.findViewById(R.id.discover_loading);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        ((ListView) view.findViewById(R.id.discover_list)).setAdapter(adapter);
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
                presenter.refreshDiscover();
            }
        });
        noNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.refreshDiscover();
            }
        });
    }

    @Override
    public void onShow() {
        if (!loaded) {
            loaded = true;
            presenter.loadDiscover();
        }
    }

    @Override
    public void showLoadDataDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void dismissLoadDataDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void showNoNetConnectView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
                // Stops both the loading view and the pull spinner before showing the no-network
                // view, so neither keeps running behind it.
                refreshLayout.setRefreshing(false);
                noNetView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows the entries; null clears them.
     */
    @Override
    public void setDiscoverData(final DiscoverInfo discoverInfo) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                // The list is cleared in every case. With null nothing is added and the no-network
                // view keeps whatever visibility it had. Any non-null info hides that view and
                // adds one row per item title, so three items give three rows.
                adapter.clear();
                if (discoverInfo != null) {
                    noNetView.setVisibility(View.GONE);
                    for (DiscoverInfo.Item item : discoverInfo.items) {
                        adapter.add(item.title);
                    }
                }
            }
        });
    }
}
