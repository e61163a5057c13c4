/*
 * View contract for screens that show and dismiss a loading dialog with a message, expose their
 * Activity and Fragment, and toggle referenceToopView.
 */
package app.view;

import android.app.Activity;
import android.support.v4.app.Fragment;

import base.BaseView;

/**
 * 加载View
 */
public interface LoadingView extends BaseView {

    Activity getActivity();

    /**
     * 显示加Loading Dialog
     */
    void showLoaddingDialog(String message);

    /**
     * 关闭加Loading Dialog
     */
    void dismissLoaddingDialog();

    void referenceToopView(boolean showToopView);

    Fragment getFragment();
}
