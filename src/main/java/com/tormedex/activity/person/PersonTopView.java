/*
 * Shows the signed-in user's header on a personal page: avatar, uid, level, nickname, a login
 * prompt and a refresh button. The constructor inflates the layout, fills it from the
 * BookStoreConfig singleton and wires the clicks, in that order. Reading the config picks either a
 * logged-out layout or a logged-in one, and the avatar is then loaded. A refresh click spins the
 * button and asks UserInfoRefresher for new data; on success the whole header is rebuilt. Avatar,
 * login and uid-row clicks go to the presenter, which must be set through setPresenter before
 * those clicks arrive.
 */
package com.tormedex.activity.person;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.presenter.PersonPresenter;

import com.tormedex.AppContext;
import com.tormedex.pay.Listener;
import com.tormedex.pay.mapping.UtilDalreren;
import com.tormedex.utils.BookStoreConfig;
import com.tormedex.utils.alog;
import com.tormedex.utils.BehaviorLogger;
import com.tormedex.utils.UserInfoRefresher;
import com.tormedex.utils.DensityUtils;
import com.tormedex.utils.LoginStateUtils;
import com.tormedex.utils.ImageOptions;
import com.tormedex.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.iss.view.common.ToastUtils;
import com.kkyd.R;

import java.io.File;
import java.util.Map;

/**
 * PersonTopView
 */
public class PersonTopView extends RelativeLayout implements View.OnClickListener {

    private Context mContext;
    /**
     * Receives avatar, login and rule clicks; it stays null until setPresenter is called.
     */
    private PersonPresenter mPresenter;
    private CircleImageView mCircleImageViewPhoto;
    private TextView mTextViewLogin;
    private ImageView mImageViewReference;
    private TextView mTextViewName;
    private LinearLayout mLinearLayoutUId;
    private LinearLayout mLinearLayoutLoginPrompt;
    private TextView mTextViewUid;
    private TextView mTextViewLevel;

    /**
     * PersonTopView
     *
     * @param context context
     */
    public PersonTopView(Context context) {
        this(context, null);
    }

    /**
     * initView must run first, because initData writes into the views it finds, and setListener
     * needs those same views.
     */
    public PersonTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
        initData();
        setListener();
    }

    private void initData() {
        initUserInfo(true);
    }

    /**
     * Avatar priority: a local file at IMAGE_FILE_PATH wins over everything. If that file exists
     * but fails to decode, the current image is kept and nothing else is tried. With no file, a
     * default drawable is chosen by uid unless a non-empty network URL is flagged for use.
     */
    private void initIcon() {
        BookStoreConfig instance = BookStoreConfig.getInstance(mContext);
        File file = new File(AppContext.IMAGE_FILE_PATH);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(AppContext.IMAGE_FILE_PATH);
            if (bitmap != null) {
                mCircleImageViewPhoto.setImageBitmap(bitmap);
            }
        } else {
            String headPicUrl = instance.getHeadPicUrl();
            if (!instance.isHeadPicFromNet() || TextUtils.isEmpty(instance.getHeadPicUrl())) {
                // 按 uid 末位字符的奇偶选择默认头像
                String uid = instance.getUserId();
                if (!TextUtils.isEmpty(uid)) {
                    // The last uid character's code decides the default avatar; for example '7' is
                    // 55, and 55 % 2 = 1 gives icon_2, while '4' is 52, giving 0 and icon_1. An
                    // empty uid leaves the image untouched.
                    switch (uid.charAt(uid.length() - 1) % 2) {
                        case 0:
                            mCircleImageViewPhoto.setImageResource(R.drawable.icon_1);
                            break;
                        case 1:
                            mCircleImageViewPhoto.setImageResource(R.drawable.icon_2);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Reached only when the network flag is set and the URL is non-empty; the URL goes
                // to Universal Image Loader, together with the options built from the head-picture
                // drawable.
                ImageLoader.getInstance().displayImage(headPicUrl, mCircleImageViewPhoto, ImageOptions.getOptions(R.drawable.ab_shelf_leftmenu_head_picture, true));
            }

        }


    }

    /**
     * 显示个人信息
     *
     * @param isInit 为 false 时只刷新头像
     */
    private void initUserInfo(boolean isInit) {
        // With isInit false, all text and visibility work is skipped and only the avatar is
        // reloaded.
        if (isInit) {
            BookStoreConfig instance = BookStoreConfig.getInstance(mContext);
            String uid = instance.getUserId();
            mTextViewUid.setText("" + uid);
            mTextViewUid.setVisibility(VISIBLE);
            String levelNo = instance.getLevelNo();
            alog.debug("initUserInfo:levelno:" + levelNo);
            // The level badge needs both a level and a uid; otherwise it is cleared and removed
            // from the layout.
            if (!TextUtils.isEmpty(levelNo) && !TextUtils.isEmpty(uid)) {
                mTextViewLevel.setText(levelNo);
                mTextViewLevel.setVisibility(VISIBLE);
            } else {
                mTextViewLevel.setText("");
                mTextViewLevel.setVisibility(GONE);
            }

            boolean isCmLogin = UtilDalreren.getDefault(mContext).getHasLoginCm(mContext);
            // 未登录
            if ((TextUtils.isEmpty(uid) || !isCmLogin) && !instance.isHeadPicFromNet()) {

                mLinearLayoutLoginPrompt.setVisibility(View.VISIBLE);
                mTextViewLogin.setVisibility(View.VISIBLE);// 显示登陆按钮

                // Any login type other than 2 shows the one-login label. Type 2 shows the other
                // label only while LoginStateUtils reports a login, and hides the button
                // otherwise.
                if (instance.getLoginType() != 2) {
                    mTextViewLogin.setText(mContext.getString(R.string.str_onelogin));
                } else {
                    if (LoginStateUtils.isLogin(mContext)) {
                        mTextViewLogin.setText(mContext.getString(R.string.str_lijilogin));
                    } else {
                        mTextViewLogin.setVisibility(GONE);
                    }
                }
                mImageViewReference.setVisibility(View.GONE);// 隐藏刷新按钮
                mTextViewName.setVisibility(View.GONE);
            } else {//已登录
                mLinearLayoutLoginPrompt.setVisibility(View.GONE);
                mTextViewLogin.setVisibility(View.GONE);// 隐藏登录按钮
                // Login type 1 never shows a nickname, even when one is stored.
                if (instance.getLoginType() != 1) {
                    String nickName = instance.getNickName();

                    if (!TextUtils.isEmpty(nickName)) {
                        mTextViewName.setText(nickName);
                        mTextViewName.setVisibility(View.VISIBLE);
                        // When the name line is shown, 15 dp of top padding (converted to pixels)
                        // separates it from the uid row. Other paths reset the padding to 0 so a
                        // gap from an earlier refresh does not remain.
                        int dip = DensityUtils.dip2px(getContext(), 15);
                        mLinearLayoutUId.setPadding(0, dip, 0, 0);
                    } else {
                        mTextViewName.setText("");
                        mTextViewName.setVisibility(View.GONE);//隐藏用户名
                        mLinearLayoutUId.setPadding(0, 0, 0, 0);
                    }
                } else {
                    mTextViewName.setText("");
                    mTextViewName.setVisibility(View.GONE);
                    mLinearLayoutUId.setPadding(0, 0, 0, 0);
                }
                // The refresh button appears only in the logged-in layout, so a refresh can only
                // be started from that state.
                mImageViewReference.setVisibility(View.VISIBLE);// 显示更新按钮
            }
        }

        initIcon();
    }

    public void setPresenter(PersonPresenter presenter) {
        mPresenter = presenter;

    }

    private void initView() {
        // Passing this as the root attaches the inflated layout directly to this view, so the
        // returned view is this view itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_person_top, this);
        mImageViewReference = view.findViewById(R.id.imageview_reference);
        mCircleImageViewPhoto = view.findViewById(R.id.circleview_photo);
        mTextViewLogin = view.findViewById(R.id.textview_login);
        mTextViewName = view.findViewById(R.id.textview_name);
        mLinearLayoutUId = view.findViewById(R.id.linearlayout_uid);
        mLinearLayoutLoginPrompt = view.findViewById(R.id.linearlayout_login_prompt);
        mTextViewUid = view.findViewById(R.id.textview_uid);
        mTextViewLevel = view.findViewById(R.id.textview_level);
    }

    //刷新用户信息
    private void referUserInfo() {

        BehaviorLogger.logEvent(mContext, "", "", 1);

        //动画
        RotateAnimation animation = new RotateAnimation(0, 360 * 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Two full turns about the centre over 1500 ms is 720 / 1.5 = 480 degrees per second. The
        // animation runs for its fixed time whether or not the refresh has finished.
        animation.setDuration(1500);
        mImageViewReference.startAnimation(animation);

        // The refresh runs through UserInfoRefresher. On success, referenceView(true) rebuilds the
        // text, visibility and avatar from the updated config; on failure the header is left as it
        // was.
        UserInfoRefresher.getInstance().refresh(mContext, new Listener() {
            @Override
            public void onSuccess(int type, Map<String, String> resultMap) {
                referenceView(true);

                ToastUtils.show(mContext, "", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFail(Map<String, String> map) {
                ToastUtils.show(mContext, "", Toast.LENGTH_SHORT);
            }
        });

    }

    /**
     * All four clickable views share this one listener, and onClick tells them apart by id.
     */
    private void setListener() {
        mTextViewLogin.setOnClickListener(this);
        mImageViewReference.setOnClickListener(this);
        mCircleImageViewPhoto.setOnClickListener(this);
        mLinearLayoutUId.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.imageview_reference:
                // The click is logged before the refresh starts, so the log records the click even
                // if the refresh then fails.
                BehaviorLogger.logEventValue(getContext(), "p_center_menu", "person_center_userinfo_reference_value", 1L);
                referUserInfo();
                break;
            case R.id.circleview_photo:
                BehaviorLogger.logEventValue(getContext(), "p_center_menu", "person_center_icon_value", 1L);
                mPresenter.onHeadClick();
                break;
            case R.id.textview_login:
                // The label currently shown is passed along, which lets the presenter tell which
                // login label the user pressed.
                String loginText = mTextViewLogin.getText().toString();
                mPresenter.onLoginClick(loginText);
                break;
            case R.id.linearlayout_uid:
                BehaviorLogger.logEventValue(getContext(), "p_center_menu", "person_center_rule_value", 1L);
                mPresenter.onRuleClick();

                break;
            default:
                break;
        }
    }


    /**
     * Public refresh entry: true rebuilds the whole header from the config, false reloads only the
     * avatar.
     */
    public void referenceView(boolean isInit) {
        initUserInfo(isInit);
    }
}
