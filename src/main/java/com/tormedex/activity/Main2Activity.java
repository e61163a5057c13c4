/*
 * Main screen with four tabs in a ViewPager; the buttons in TAB_BUTTONS switch them in the same
 * order. The adapter creates each tab on demand and records it in tabs by position. Every page is
 * kept alive offscreen. When a page is selected and its fragment is a BaseFragment, its onShow is
 * called. The static mInstance points to the newest instance.
 */
package com.tormedex.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.iss.app.IssActivity;
import com.kkyd.R;
import com.tormedex.fragment.BaseFragment;
import com.tormedex.fragment.DiscoverFragment;
import com.tormedex.fragment.H5BSFeaturedFragment;
import com.tormedex.fragment.PersonFragment;
import com.tormedex.fragment.ShelfFragment;

/**
 * Main screen: shelf, book store, discover and person centre tabs.
 */
public class Main2Activity extends IssActivity {

    /**
     * Set to the newest instance on each onCreate.
     */
    public static Main2Activity mInstance;

    private static final int[] TAB_BUTTONS = {R.id.tab_shelf, R.id.tab_store, R.id.tab_discover, R.id.tab_person};

    private ViewPager pager;

    /**
     * Filled as the adapter's getItem runs; a slot stays null until its page has been created.
     */
    private final Fragment[] tabs = new Fragment[TAB_BUTTONS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        setContentView(R.layout.activity_main2);
        pager = findViewById(R.id.main_pager);
        // A limit of 3 keeps all four pages alive, so a tab keeps its state while another is
        // shown.
        pager.setOffscreenPageLimit(TAB_BUTTONS.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                tabs[position] = createTab(position);
                return tabs[position];
            }

            @Override
            public int getCount() {
                return TAB_BUTTONS.length;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The instanceof check also passes over a slot that is still null.
                if (tabs[position] instanceof BaseFragment) {
                    ((BaseFragment) tabs[position]).onShow();
                }
            }
        });
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            final int tab = i;
            findViewById(TAB_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(tab);
                }
            });
        }
    }

    private Fragment createTab(int position) {
        // Example: position 3, and any value other than 0 to 2, yields PersonFragment.
        switch (position) {
            case 0:
                return new ShelfFragment();
            case 1:
                return new H5BSFeaturedFragment();
            case 2:
                return new DiscoverFragment();
            default:
                return new PersonFragment();
        }
    }

    public int getCurrentTab() {
        return pager.getCurrentItem();
    }
}
