/*
 * Shows one ordinary guide page from a layout id and makes the whole page a tap target that asks
 * GuideActivity to move to the next page. The layout id is kept in the saved state under
 * KEY_CONTENT and restored in onCreate, so the same page comes back after recreation.
 */
package com.tormedex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.tormedex.activity.GuideActivity;
import com.kkyd.R;

public final class GuideNomalFragment extends BaseFragment {
    private static final String KEY_CONTENT = "GuideNomalFragment:Content";
    private int layout = R.layout.a_guide_v0;

    public static GuideNomalFragment newInstance(int layout) {
        GuideNomalFragment fragment = new GuideNomalFragment();
        fragment.layout = layout;
        return fragment;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected View initView(LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(layout, null);
        // Without this check, a null inflate result would throw here instead of being returned as
        // is.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GuideActivity) getActivity()).gotoNext(activity);
                }
            });
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_CONTENT)) {
                layout = savedInstanceState.getInt(KEY_CONTENT);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTENT, layout);
    }

    /**
     * Nothing to do here, because the click listener is attached in initView.
     */
    @Override
    protected void setListener() {
    }

}
