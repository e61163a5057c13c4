/*
 * Launch screen that shows a two-page guide in a ViewPager, unless a reading preference is already
 * stored; then it goes straight to Main2Activity. gotoNext moves one page on. finishGuide starts
 * the main screen, applies the open transition and finishes the given activity.
 */
package com.tormedex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.iss.app.IssActivity;
import com.kkyd.R;
import com.tormedex.fragment.GuideLastFragment;
import com.tormedex.fragment.GuideNomalFragment;
import com.tormedex.utils.BookStoreConfig;

/**
 * Launcher: the guide pages, until a reading preference has been chosen.
 */
public class GuideActivity extends IssActivity {

    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A negative value means no preference yet; with 0 or above the guide is skipped and pager
        // stays null.
        if (BookStoreConfig.getInstance(this).getReadPreference() >= 0) {
            finishGuide(this);
            return;
        }
        pager = new ViewPager(this);
        // FragmentPagerAdapter needs the pager's id to tag and restore its fragments.
        pager.setId(R.id.guide_pager);
        setContentView(pager);
        // Both pages are built here, and the adapter returns these same instances by position.
        final Fragment[] pages = {GuideNomalFragment.newInstance(R.layout.a_guide_v0), GuideLastFragment.newInstance(R.layout.a_guide_v3)};
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
    }

    public void gotoNext(Activity activity) {
        // On the last page this changes nothing, because ViewPager clamps the index to its page
        // count.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    public void finishGuide(Activity activity) {
        activity.startActivity(new Intent(activity, Main2Activity.class));
        showActivity(activity);
        activity.finish();
    }
}
