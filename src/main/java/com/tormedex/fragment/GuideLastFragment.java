/*
 * Shows the last guide page, inflated from a layout id, where the user taps one of two images or a
 * jump button. Each tap stores a reading preference, logs an event and then asks GuideActivity to
 * finish the guide. The layout id is written to the saved state and read back in onCreate, so a
 * recreated fragment inflates the same page. setListener uses the views found in initView, so it
 * must run after it.
 */
package com.tormedex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.tormedex.activity.GuideActivity;
import com.tormedex.utils.BehaviorLogger;
import com.tormedex.utils.BookStoreConfig;
import com.kkyd.R;

public final class GuideLastFragment extends BaseFragment implements View.OnClickListener {
    private static final String KEY_CONTENT = "GuideNomalFragment:Content";
    private static final String TAG = "GuideLastFragment:";
    private Button btn_guide_jump;
    private ImageView iv_guide_select_gril;
    private ImageView iv_guide_select_man;
    /**
     * Used only when the fragment is built without newInstance and no saved state holds a layout
     * id.
     */
    private int layout = R.layout.a_guide_v3;

    /**
     * The id goes straight into the field rather than into fragment arguments, so
     * onSaveInstanceState is what carries it across recreation.
     */
    public static GuideLastFragment newInstance(int layout) {
        GuideLastFragment fragment = new GuideLastFragment();
        fragment.layout = layout;
        return fragment;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected View initView(LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(layout, null);
        btn_guide_jump = view.findViewById(R.id.btn_guide_jump);
        iv_guide_select_man = view.findViewById(R.id.iv_guide_select_man);
        iv_guide_select_gril = view.findViewById(R.id.iv_guide_select_gril);
        return view;
    }

    @Override
    public void onClick(View view) {
        // A null view returns before the guide is finished, unlike an unknown id.
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Grows the tapped image from 100% to 110% around its own centre over 200 ms, and
        // setFillAfter(false) lets it snap back afterwards.
        ScaleAnimation animation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setFillAfter(false);
        // The three choices pass 1, 2 and 0 to setReadPreference(). Any other id skips logging but still finishes
        // the guide.
        if (id == R.id.iv_guide_select_man) {
            BookStoreConfig.getInstance(getActivity()).setReadPreference(1);
            // 行为统计
            BehaviorLogger.logEventValue(activity, "guide_select_boy", "", 1L);
            iv_guide_select_man.startAnimation(animation);
        } else if (id == R.id.iv_guide_select_gril) {
            BookStoreConfig.getInstance(getActivity()).setReadPreference(2);
            // 行为统计
            BehaviorLogger.logEventValue(activity, "guide_select_gril", "", 1L);
            iv_guide_select_gril.startAnimation(animation);
        } else if (id == R.id.btn_guide_jump) {
            BookStoreConfig.getInstance(getActivity()).setReadPreference(0);
            // 行为统计
            BehaviorLogger.logEventValue(activity, "guide_select_default", "", 1L);
        }
        ((GuideActivity) getActivity()).finishGuide(activity);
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

    @Override
    protected void setListener() {
        iv_guide_select_man.setOnClickListener(this);
        iv_guide_select_gril.setOnClickListener(this);
        btn_guide_jump.setOnClickListener(this);
    }
}
