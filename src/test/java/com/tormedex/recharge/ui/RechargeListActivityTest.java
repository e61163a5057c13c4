/*
 * Robolectric tests that drive RechargeListActivity against the StubServer from TestSupport. setUp
 * installs a static listener that records which callback fired and its map. pick opens the screen,
 * waits for five list entries, clicks one and returns the order number from the pay page it opens.
 * payResult broadcasts a pay result and waits for the listener, and notices reads the notice
 * results held on the StubServer's newest order. Two more tests call MonthCmOrder and
 * WXPayEntryActivity directly.
 */
package com.tormedex.recharge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.aikan.wxapi.WXPayEntryActivity;
import com.dalreren.recharge.bean.RechargeMsgResult;
import com.dalreren.recharge.netbean.PublicResBean;
import com.dalreren.recharge.order.MonthCmOrder;
import com.dalreren.recharge.order.OrderParams;
import com.kkyd.TestSupport;
import com.kkyd.R;
import com.kkyd.stub.StubServer;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tormedex.activity.H5WebActivity;
import com.tormedex.pay.Listener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RechargeListActivityTest {

    private StubServer stub;
    private RechargeListActivity screen;
    /**
     * The listener writes these and TestSupport.waitFor polls them, so they are volatile to make a
     * write from another thread visible. A null in heard means no callback has arrived yet.
     */
    private volatile String heard;
    private volatile Map<String, String> heardMap;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.stub();
        // The listener is a static field, so it is set again before each test, and every screen
        // that pick builds reports through it.
        RechargeListActivity.listener = new Listener() {
            @Override
            public void onSuccess(int type, Map<String, String> map) {
                heard = "success";
                heardMap = map;
            }

            @Override
            public void onFail(Map<String, String> map) {
                heard = "fail";
                heardMap = map;
            }
        };
    }

    /**
     * Opens the screen, picks the item at the position and waits for its pay page; returns the order number.
     */
    private String pick(int position) {
        // Cleared so that the wait in payResult or a test ends on this pick's callback, not on one
        // left over from an earlier pick.
        heard = null;
        screen = Robolectric.buildActivity(RechargeListActivity.class, new Intent().putExtra("action", 0).putExtra("sourceWhere", "t")).setup().get();
        ListView list = screen.findViewById(R.id.recharge_list);
        // The entries load after setup, so clicking before the adapter holds five would hit a
        // missing position.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 5);
        list.performItemClick(null, position, 0);
        // Position 4 opens no pay page, so there is no started intent to read and null is
        // returned.
        if (position == 4) {
            return null;
        }
        Intent page = TestSupport.nextStarted();
        assertEquals(H5WebActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("url");
        assertTrue(url.startsWith(stub.getBaseUrl() + "/pay/"));
        // The order number is the last path segment: for a url ending in "/pay/K700001" this gives
        // "K700001", the form StubServer builds as "K" plus 700001 plus its order count.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private void payResult(String action, int errCode) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra("err_code", errCode));
        TestSupport.waitFor(() -> heard != null);
        // Each pay result checked here also closes the screen.
        assertTrue(screen.isFinishing());
    }

    private String notices() {
        // StubServer appends each notified result to the order's notices array, so one notice of
        // "1" reads as ["1"].
        return stub.lastOrder().optJSONArray("notices").toString();
    }

    @Test
    public void anUnpaidNoticeFailsAndAPaidOneBringsTheBalance() throws Exception {
        pick(0);
        payResult("com.broadcast.recharge.cm", 0);
        assertEquals("fail", heard);
        // err_code 0 makes the app notify "1", but StubServer answers "0" for an order not marked
        // paid, so the listener hears a failure.
        assertEquals("[\"1\"]", notices());

        String orderNum = pick(0);
        // markPaid adds the order's price times 100 to the user's balance, and the next notify
        // returns that balance as remain_sum.
        stub.markPaid(orderNum);
        payResult("com.broadcast.recharge.cm", 0);
        assertEquals("success", heard);
        assertEquals("1000", heardMap.get("remain_sum"));
        assertEquals("看点", heardMap.get("price_unit"));
        assertEquals(stub.lastOrder().getString("uid"), heardMap.get(RechargeMsgResult.USER_ID));
    }

    @Test
    public void eachPayWaysOrderAndNotice() throws Exception {
        pick(1);
        payResult("com.broadcast.recharge.mm.wabp.pay", 1);
        assertEquals("fail", heard);
        assertTrue(heardMap.get("more_desc").contains("未支付"));
        // The notice can land after the listener fires, so this polls instead of asserting at
        // once.
        TestSupport.waitFor(() -> notices().equals("[\"0\"]"));

        pick(2);
        payResult("com.broadcast.recharge.lovegame.wap", 7);
        assertEquals("fail", heard);
        assertTrue(heardMap.get("more_desc").contains("_SDK支付失败"));

        stub.markPaid(pick(3));
        payResult("com.broadcast.recharge.rdo", 0);
        assertEquals("success", heard);
        assertEquals("[\"1\"]", notices());
    }

    @Test
    public void wechatWithoutTheAppFailsWithError25AndNoticesResult2() {
        // No broadcast is sent here, because clicking position 4 alone leads to the failure
        // callback and a notice of "2".
        pick(4);
        TestSupport.waitFor(() -> heard != null);
        assertEquals("fail", heard);
        assertTrue(heardMap.get("more_desc").contains("微信版本过低"));
        TestSupport.waitFor(() -> notices().equals("[\"2\"]"));
    }

    @Test
    public void aRefusedOrderEndsWithError20() {
        // A one-element array, so that the anonymous OrderParams can store the bean.
        final PublicResBean[] result = new PublicResBean[1];
        new MonthCmOrder(RuntimeEnvironment.getApplication(), "x", new HashMap<>(), "cm", new OrderParams() {
            public void onStatusChange(int status, String text) {
            }

            public void onSdkPaySuccess() {
            }

            public void onPayFail(PublicResBean bean) {
            }

            public void onNotifyFail(PublicResBean bean, String notice) {
            }

            public void onResult(PublicResBean bean) {
                result[0] = bean;
            }
        }).placeOrder("none", "1", "t", msg -> {
        });
        // This is read straight after placeOrder returns with no wait, so onResult must already
        // have run by then, or result[0] is still null.
        assertEquals(20, result[0].errorType);
    }

    @Test
    public void wechatsReplyIsKeptForTheQuery() {
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = -2;
        entry.onResp(resp);
        // onResp keeps the reply in the static payRespInfo as "errCode:" plus the code and
        // ",errStr:" plus the text, so the null errStr shows as "null".
        assertEquals("errCode:-2,errStr:null", WXPayEntryActivity.payRespInfo);
        assertTrue(entry.isFinishing());
    }
}
