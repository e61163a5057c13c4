/*
 * Base for the tab fragments. It keeps the host Activity from onAttach. onCreateView then calls
 * initView, initData and setListener in that order, so a subclass has its view fields set before
 * data and listeners are wired. onShow is an empty hook that subclasses may override.
 */
package com.tormedex.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    protected Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = initView(inflater);
        initData();
        setListener();
        return view;
    }

    protected abstract void initData();

    protected abstract View initView(LayoutInflater inflater);

    protected abstract void setListener();

    public void onShow() {
    }
}
