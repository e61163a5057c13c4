/*
 * Lists the recharge items fetched by an "items" request on a background thread. A tap places an
 * order of the class chosen by the item's pay way. The order reports back through the
 * RechargeCallback methods, which update the status line. The final outcomes go through
 * finishWith, which tells the static listener once and closes the screen. order is the latest
 * order: it is re-queried on resume after a pay request and released on destroy.
 */
package com.tormedex.recharge.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalreren.recharge.bean.RechargeMsgResult;
import com.dalreren.recharge.callback.RechargeCallback;
import com.dalreren.recharge.netbean.OrderNotifyBeanInfo;
import com.dalreren.recharge.netbean.PublicResBean;
import com.dalreren.recharge.order.BaseRecharge;
import com.dalreren.recharge.order.MmWapOrder;
import com.dalreren.recharge.order.MonthCmOrder;
import com.dalreren.recharge.order.MonthOrderHandler;
import com.dalreren.recharge.order.MonthOrderTask;
import com.dalreren.recharge.order.OrderParams;
import com.dalreren.recharge.order.WechatRechargeOrder;
import com.iss.app.IssActivity;
import com.kkyd.R;
import com.tormedex.activity.H5WebActivity;
import com.tormedex.net.RequestApi;
import com.tormedex.pay.Listener;
import com.tormedex.utils.alog;

import executor.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The recharge items from the server; an item places an order of its pay way, whose outcome goes
 * to {@link #listener} with the order's parameters.
 */
public class RechargeListActivity extends IssActivity implements OrderParams, RechargeCallback {

    /**
     * Static, so one listener is shared by every instance. When it is null the outcome is dropped,
     * but the screen still closes.
     */
    public static Listener listener;

    /**
     * Kept in the same order as the adapter rows, both appended in one loop, so a row position
     * indexes the matching item.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView statusView;
    private BaseRecharge order;
    private HashMap<String, String> params;
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_list);
        statusView = findViewById(R.id.recharge_status);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.recharge_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startOrder(items.get(position));
            }
        });
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONArray array = RequestApi.getInstance(RechargeListActivity.this).post("items", new JSONObject()).getJSONArray("items");
                    // The network call runs on the executor, but the rows must be added on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < array.length(); i++) {
                                items.add(array.optJSONObject(i));
                                adapter.add(array.optJSONObject(i).optString("name"));
                            }
                        }
                    });
                } catch (Exception e) {
                    alog.printStackTrace(e);
                    // Any failure, including a reply without an items array, only shows the
                    // network text and leaves the list empty.
                    setStatus(getString(R.string.net_work_notcool));
                }
            }
        });
    }

    private void startOrder(final JSONObject item) {
        params = new HashMap<>();
        // Rebuilt on every tap. A missing action extra is sent as "0" and a missing sourceWhere as
        // null.
        params.put("action", String.valueOf(getIntent().getIntExtra("action", 0)));
        params.put("sourceWhere", getIntent().getStringExtra("sourceWhere"));
        params.put("item", item.optString("id"));
        String payWay = item.optString("payWay");
        String requestParam = item.optString("id");
        // Any pay way not listed here, including an item without one, takes the default order.
        switch (payWay) {
            case "mm":
                order = new MmWapOrder(this, requestParam, params, payWay, this);
                break;
            case "cm":
                order = new MonthCmOrder(this, requestParam, params, payWay, this);
                break;
            case "sdk":
                order = new MonthOrderHandler(this, requestParam, params, payWay, this);
                break;
            case "rdo":
                order = new MonthOrderTask(this, requestParam, params, payWay, this);
                break;
            default:
                order = new WechatRechargeOrder(this, requestParam, params, payWay, this);
                break;
        }
        setStatus(getString(R.string.recharge_ordering));
        // The order is placed on the executor. The callback methods below post their UI work with
        // runOnUiThread, so they work from any thread.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                order.placeOrder(item.optString("id"), item.optString("price"), params.get("sourceWhere"), RechargeListActivity.this);
            }
        });
    }

    private void setStatus(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setText(text);
            }
        });
    }

    /**
     * The order's last word: the listener hears it once, then the screen closes.
     */
    private void finishWith(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Several callbacks can end the order, for example onPayFail followed by onResult.
                // Checking and setting done on the UI thread lets only the first reach the
                // listener and call finish.
                if (done) {
                    return;
                }
                done = true;
                if (listener != null && success) {
                    // Success is reported with type 1 and the same params the order was placed
                    // with.
                    listener.onSuccess(1, params);
                } else if (listener != null) {
                    listener.onFail(params);
                }
                finish();
            }
        });
    }

    @Override
    public void onRechargeMsg(final RechargeMsgResult msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens the pay page at the url the order put in the message map.
                H5WebActivity.show(RechargeListActivity.this, msg.map.get("url"), getString(R.string.recharge_pay), "recharge", false);
            }
        });
    }

    @Override
    public void onStatusChange(int status, String text) {
        setStatus(text);
    }

    @Override
    public void onSdkPaySuccess() {
        setStatus(getString(R.string.recharge_confirming));
    }

    @Override
    public void onPayFail(PublicResBean bean) {
        setStatus(bean.errorTips != null ? bean.errorTips : bean.errorDesc);
        finishWith(false);
    }

    @Override
    public void onNotifyFail(PublicResBean bean, String notice) {
        finishWith(false);
    }

    @Override
    public void onResult(PublicResBean bean) {
        // Success needs an OrderNotifyBeanInfo whose result is "1"; any other bean, or null,
        // counts as failure.
        finishWith(bean instanceof OrderNotifyBeanInfo && "1".equals(((OrderNotifyBeanInfo) bean).result));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before querying so a later resume does not query the same order
        // again. With no pay request sent, a resume does nothing.
        if (order != null && order.payRequestSent) {
            order.payRequestSent = false;
            order.queryOrderResult();
        }
    }

    @Override
    protected void onDestroy() {
        if (order != null) {
            // Only the latest order is released, since each tap replaces the field.
            order.release();
        }
        super.onDestroy();
    }
}
