/*
 * Tests the personal centre tab against the stub: the header and balance a new user gets, the
 * login prompt variants, picking a profile picture, the recharge result and the pages its rows
 * open. setUp waits for the tab's own first refresh to store and show the balance, so each test
 * starts from that state. Tests read and change the same BookStoreConfig preferences the tab uses,
 * and tearDown points kkyd.server back at the stub.
 */
package com.tormedex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.kkyd.TestSupport;
import com.kkyd.R;
import com.kkyd.stub.StubServer;
import com.tormedex.AppContext;
import com.tormedex.activity.CenterDetailActivity;
import com.tormedex.activity.Main2Activity;
import com.tormedex.activity.RechargeRecordActivity;
import com.tormedex.activity.person.PersonTopView;
import com.tormedex.recharge.ui.RechargeListActivity;
import com.tormedex.utils.BookStoreConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PersonCentreTest {

    private StubServer stub;
    private Main2Activity main;
    private TextView balance;

    @Before
    public void setUp() throws Exception {
        // Publishes the stub's address before the activity is built, so the first refresh reaches
        // it.
        stub = TestSupport.stub();
        main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        main.findViewById(R.id.tab_person).performClick();
        balance = main.findViewById(R.id.person_balance);
        // the tab's own first refresh of the user info
        TestSupport.waitFor(() -> BookStoreConfig.getInstance(main).getString("remain_sum", null) != null);
        TestSupport.waitFor(() -> balance.getText().toString().equals("余额：0看点"));
    }

    @After
    public void tearDown() throws Exception {
        // One test points kkyd.server at a port with no server; this restores the stub's address
        // for the next test.
        TestSupport.stub();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * A new user sees the login prompt and button and no refresh icon; the avatar follows the
     * parity of the user id's last character, even giving icon_1 and odd icon_2.
     */
    @Test
    public void theTabsFirstReadFillsANewUsersHeaderAndBalance() {
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearlayout_login_prompt).getVisibility());
        assertEquals("一键登录", text(R.id.textview_login));
        assertEquals(View.GONE, main.findViewById(R.id.imageview_reference).getVisibility());

        String uid = BookStoreConfig.getInstance(main).getUserId();
        TestSupport.waitFor(() -> text(R.id.textview_uid).equals(uid));
        assertEquals("LV1", text(R.id.textview_level));
        int icon = uid.charAt(uid.length() - 1) % 2 == 0 ? R.drawable.icon_1 : R.drawable.icon_2;
        assertEquals(icon, shadowOf(((ImageView) main.findViewById(R.id.circleview_photo)).getDrawable()).getCreatedFromResId());
        assertEquals("余额：0看点", balance.getText().toString());
    }

    /**
     * With login_type 2 and no sign-in, the prompt stays but its login button is hidden.
     */
    @Test
    public void aType2UserWhoIsNotSignedInGetsNoLoginButton() {
        BookStoreConfig.getInstance(main).putString("login_type", "2");
        ((PersonTopView) main.findViewById(R.id.person_top)).referenceView(true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearlayout_login_prompt).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.textview_login).getVisibility());
    }

    /**
     * Clicking the photo asks for a picture; returning a copy of a bundled image stores it at the
     * app's image path and replaces the drawable.
     */
    @Test
    public void aPickedPictureIsStoredAndShown() throws Exception {
        ImageView photo = main.findViewById(R.id.circleview_photo);
        Drawable before = photo.getDrawable();
        photo.performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File picked = new File(main.getCacheDir(), "picked.png");
        try (InputStream in = main.getResources().openRawResource(R.drawable.icon_2)) {
            Files.copy(in, picked.toPath());
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(new File(AppContext.IMAGE_FILE_PATH).exists());
        assertNotSame(before, photo.getDrawable());
    }

    /**
     * The recharge row opens the recharge list with the personal centre as its source; its static
     * listener then reports a result.
     */
    @Test
    public void rechargeResultSavesTheBalanceAndFillsAnEmptyUserId() {
        main.findViewById(R.id.person_recharge).performClick();
        Intent recharge = TestSupport.nextStarted();
        assertEquals(RechargeListActivity.class.getName(), recharge.getComponent().getClassName());
        assertEquals("个人中心", recharge.getStringExtra("sourceWhere"));

        // The user id is emptied first so the result's user_id is seen to fill it.
        BookStoreConfig.getInstance(main).setUserId("");
        Map<String, String> result = new HashMap<>();
        result.put("remain_sum", "500");
        result.put("price_unit", "看点");
        result.put("user_id", "200002");
        RechargeListActivity.listener.onSuccess(1, result);
        TestSupport.waitFor(() -> balance.getText().toString().equals("余额：500看点"));
        assertEquals("200002", BookStoreConfig.getInstance(main).getUserId());
    }

    /**
     * Each row opens its page with the URL or title the app builds, and the records page loads a
     * URL ending in the current user id.
     */
    @Test
    public void levelRulesLoginAndRecordsOpenTheirPages() {
        main.findViewById(R.id.person_level).performClick();
        assertEquals(stub.getBaseUrl() + "/level", TestSupport.nextStarted().getStringExtra("url"));
        main.findViewById(R.id.linearlayout_uid).performClick();
        assertEquals("等级规则", TestSupport.nextStarted().getStringExtra("notiTitle"));
        main.findViewById(R.id.textview_login).performClick();
        Intent login = TestSupport.nextStarted();
        assertEquals(CenterDetailActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(stub.getBaseUrl() + "/login", login.getStringExtra("url"));

        main.findViewById(R.id.person_records).performClick();
        Intent records = TestSupport.nextStarted();
        assertEquals(RechargeRecordActivity.class.getName(), records.getComponent().getClassName());
        RechargeRecordActivity page = Robolectric.buildActivity(RechargeRecordActivity.class, records).setup().get();
        // The records page's WebView is the second child of the title's parent layout.
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.title_text).getParent()).getChildAt(1);
        assertEquals(stub.getBaseUrl() + "/records/" + BookStoreConfig.getInstance(main).getUserId(), shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Signed in, the prompt hides and the refresh icon shows; a refresh against a port with no
     * server only adds a toast, keeping the stored balance and the shown user id.
     */
    @Test
    public void aSignedInUsersFailedRefreshLeavesTheHeaderAndBalanceAlone() {
        BookStoreConfig config = BookStoreConfig.getInstance(main);
        config.putString("has_login_cm", "1");
        config.setUserRemain("77", "看点");
        String uid = config.getUserId();
        ((PersonTopView) main.findViewById(R.id.person_top)).referenceView(true);
        assertEquals(View.GONE, main.findViewById(R.id.linearlayout_login_prompt).getVisibility());
        View refresh = main.findViewById(R.id.imageview_reference);
        assertEquals(View.VISIBLE, refresh.getVisibility());

        int toasts = ShadowToast.shownToastCount();
        System.setProperty("kkyd.server", "http://localhost:1");
        refresh.performClick();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
        assertEquals("77", config.getString("remain_sum", ""));
        assertEquals(uid, text(R.id.textview_uid));
    }
}
