package com.dalreren.recharge.order;

import android.content.Context;

import com.dalreren.recharge.bean.RechargeMsgResult;
import com.dalreren.recharge.callback.RechargeCallback;
import com.dalreren.recharge.netbean.MonthCMOrderPay;
import com.dalreren.recharge.netbean.MonthLoveGameWapOrderBean;
import com.dalreren.recharge.netbean.MonthOrderBeanRDO;
import com.dalreren.recharge.netbean.MonthOrderBeanWechatMobilePay;
import com.dalreren.recharge.netbean.MonthOrderNotifyBeanInfo;
import com.dalreren.recharge.netbean.OrderBeanMMWapbPay;
import com.dalreren.recharge.netbean.PublicResBean;
import com.tormedex.net.RequestApi;
import com.tormedex.utils.BookStoreConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * An order of one pay way: placed with the server, paid through the pay way's page or SDK, then
 * notified to the server, which says whether it was paid.
 */
public abstract class BaseRecharge {

    protected Context context;
    /**
     * Handed back to the server with each notice.
     */
    protected String requestParam;
    /**
     * The order's parameters, which the screen hands on with the outcome.
     */
    protected HashMap<String, String> params;
    protected String payWay;
    protected OrderParams listener;
    protected StringBuilder moreDesc = new StringBuilder();
    protected long startTime;
    public boolean payRequestSent;

    public BaseRecharge(Context context, String requestParam, HashMap<String, String> params, String payWay, OrderParams listener) {
        this.context = context;
        this.requestParam = requestParam;
        this.params = params;
        this.payWay = payWay;
        this.listener = listener;
    }

    /**
     * Places the order (off the UI thread): item, price and source go to the server.
     */
    public abstract void placeOrder(String item, String price, String source, RechargeCallback callback);

    public void release() {
    }

    /**
     * Asks the server for the outcome of a payment made in another app.
     */
    public void queryOrderResult() {
    }

    private PublicResBean orderBean() {
        switch (payWay) {
            case "mm":
                return new OrderBeanMMWapbPay();
            case "cm":
                return new MonthCMOrderPay();
            case "sdk":
                return new MonthLoveGameWapOrderBean();
            case "rdo":
                return new MonthOrderBeanRDO();
            case "wechat":
                return new MonthOrderBeanWechatMobilePay();
            default:
                return new PublicResBean();
        }
    }

    private JSONObject post(String code, JSONObject request) throws Exception {
        return RequestApi.getInstance(context).post(code, request.put("payWay", payWay)
                .put("uid", BookStoreConfig.getInstance(context).getUserId()));
    }

    protected PublicResBean requestOrder(String item, String price, String source, HashMap<String, String> orderParams) {
        try {
            return orderBean().parse(post("order", new JSONObject().put("args", new JSONArray(Arrays.asList(item, price, source)))
                    .put("params", new JSONObject(orderParams)).put("requestParam", requestParam)));
        } catch (Exception e) {
            return new PublicResBean().error(12, e);
        }
    }

    /**
     * Tells the server how the payment went; a paid answer brings the balance and the user id into params.
     */
    protected PublicResBean requestNotify(String payWay, ArrayList<HashMap<String, String>> list, String requestParam, String date, int type) {
        try {
            JSONObject reply = post("notify", new JSONObject().put("list", new JSONArray(list)).put("requestParam", requestParam)
                    .put("date", date).put("type", type));
            MonthOrderNotifyBeanInfo bean = (MonthOrderNotifyBeanInfo) new MonthOrderNotifyBeanInfo().parse(reply);
            bean.json = reply.toString();
            if ("1".equals(bean.result)) {
                params.put("remain_sum", reply.optString("remain_sum"));
                params.put("price_unit", reply.optString("price_unit"));
                params.put(RechargeMsgResult.USER_ID, reply.optString("uid"));
            }
            return bean;
        } catch (Exception e) {
            return new PublicResBean().error(12, e);
        }
    }
}
