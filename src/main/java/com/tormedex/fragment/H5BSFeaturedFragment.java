/*
 * Featured bookstore page that loads its data once, the first time it becomes visible to the user.
 * Half a second later it may show a one-time popup tip, which is placed relative to the title bar
 * and is marked as shown in BookStoreConfig.
 */
package com.tormedex.fragment;

import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.tormedex.activity.Main2Activity;
import com.tormedex.dialog.PopupDialog;
import com.tormedex.utils.BookStoreConfig;
import com.tormedex.utils.alog;
import com.tormedex.utils.ScreenUtil;

public class H5BSFeaturedFragment extends H5BookStoreBaseFragment implements View.OnClickListener
{

    private PopupDialog dialog;

    /**
     * Cleared after the first visible load, so later visibility changes neither reload data nor
     * schedule the tip again.
     */
    boolean isLoadData = true;


    /**
     * Returns early if the title bar is missing, the tip was already shown, or the main tab is not
     * 1; any exception is swallowed.
     */
    private void popTips() {
        try {
            if (include_top_title_item == null) {
                return;
            }
            if (BookStoreConfig.getInstance(getActivity()).isStoreTipsShown()) {
                return;
            }
            if (Main2Activity.mInstance.getCurrentTab() == 1) {
                int top = include_top_title_item.getMeasuredHeight();
                dialog = new PopupDialog(getActivity());
                int dialogHeight = dialog.getDialogHeight();
                int screenHeight = ScreenUtil.getScreenHeight(getActivity());
                // Example: screen 1920, dialog 400, title bar 150 gives (1920-400)/2-150 = 610; a
                // 60 px status bar then makes 670, so y becomes -670.
                int marginTop = (screenHeight - dialogHeight) / 2 - top;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    int statusBarHeight = ScreenUtil.getStatusBarHeight(getActivity());
                    marginTop += statusBarHeight;
                }
                WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams();
                dialogParams.y = -marginTop;  //设置Dialog距离顶部的距离
                dialogParams.x = 0;  //设置Dialog距离左侧的距离
                dialogParams.width = ViewGroup.LayoutParams.MATCH_PARENT;  //设置Dialog宽度
                dialogParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;  //设置Dialog高度
                if (dialog.getWindow() != null)
                    dialog.getWindow().setAttributes(dialogParams); //用于设置弹窗位置等属性
                // The dialog is shown only when neither marginTop nor screenHeight is zero, yet
                // the tip is marked as shown either way.
                if (marginTop * screenHeight != 0) dialog.show();

                BookStoreConfig.getInstance(getActivity()).setStoreTipsShown();
            }
        }catch (Exception e)
        {

        }

    }


    @Override
    protected int getPageType() {
        return PAGE_TYPE_H5_BS_FEATURES;
    }

    @Override
    public void onShow()
    {
        alog.debug("H5BSFeaturedFragment:  show ");
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint() && isLoadData) {
            // 加载数据

            initData();

            isLoadData = false;

            // The Handler posts to the calling thread's looper, and the delay gives the title bar
            // time to be measured before popTips reads its height.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    popTips();
                }
            }, 500);
        }
    }
}
