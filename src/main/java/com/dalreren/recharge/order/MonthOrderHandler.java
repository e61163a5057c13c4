/*
 * Places a server order with up to three attempts, then passes the payment URL from the order
 * reply to the caller as message 305 and waits for a broadcast carrying the SDK payment result.
 * When that broadcast arrives, the receiver removes itself, tells the listener the SDK outcome,
 * and starts a NetTask that notifies the server; on the success path the server's reply decides
 * the final listener call. Each step appends timestamps and elapsed time since startTime to the
 * inherited moreDesc and copies it into params under "more_desc". placeOrder must run first, since
 * it sets startTime and leads to the receiver registration; release removes a pending receiver.
 */
package com.dalreren.recharge.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.dalreren.recharge.bean.RechargeMsgResult;
import com.dalreren.recharge.callback.RechargeCallback;
import com.dalreren.recharge.net.NetTask;
import com.dalreren.recharge.netbean.MonthLoveGameWapOrderBean;
import com.dalreren.recharge.netbean.MonthOrderNotifyBeanInfo;
import com.dalreren.recharge.netbean.PublicResBean;
import com.dalreren.recharge.utils.JsonUtils;
import com.dalreren.recharge.utils.PayLog;
import com.dalreren.recharge.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SDK计费
 */
public class MonthOrderHandler extends BaseRecharge {

    /**
     * Non-null only between registration in registerReceiver and unregisterReceiver, so null means
     * no receiver is registered.
     */
    private BroadcastReceiver receiver;

    public MonthOrderHandler(Context context, String requestParam,
                             HashMap<String, String> params, String payWay,
                             OrderParams listener) {
        super(context, requestParam, params, payWay, listener);
    }


    /**
     * The receiver reacts to the single action added to the filter below and unregisters itself on
     * the first matching intent, so each successful order handles at most one payment-result
     * broadcast.
     */
    private void registerReceiver(final MonthLoveGameWapOrderBean orderBean) {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, final Intent intent) {
                PayLog.d("registerCMBroadcastReceiver:onReceive调用");
                String action = intent.getAction();
                if (TextUtils.isEmpty(action)) {
                    PayLog.d("registerCMBroadcastReceiver:onReceive调用，action为空");
                } else {
                    if ("com.broadcast.recharge.lovegame.wap".equals(action)) {
                        // Unregistering before the network work starts means a second broadcast
                        // for the same order is not processed.
                        unregisterReceiver();
                        new NetTask() {
                            final ArrayList<HashMap<String, String>> results = new ArrayList<>();
                            boolean success = true;

                            protected PublicResBean notifyServer(Void... voids) {
                                PublicResBean res = null;
                                // A missing "err_code" extra defaults to 99, which lands in the
                                // default branch and is reported as a failure.
                                int errCode = intent.getIntExtra("err_code", 99);
                                String errDesc = intent.getStringExtra("errdes");
                                String moreDes = intent.getStringExtra("more_desc");
                                if (!TextUtils.isEmpty(moreDes)) {
                                    moreDesc.append("【" + payWay + "支付详情:" + moreDes + "】");
                                }
                                // The listener hears the SDK outcome here, before the server is
                                // notified: 0 calls onSdkPaySuccess, 1 and 2 are treated as
                                // cancellation, and any other code is a failure. For example,
                                // err_code 2 sets success false and calls onPayFail with code 2
                                // and "订单已取消", yet the server notification below still runs.
                                switch (errCode) {
                                    case 0:// 支付成功
                                        success = true;
                                        String time = TimeUtils.getFormatDate1();
                                        params.put("month_order_success_time", time);
                                        moreDesc.append("_SDK支付成功,时间" + System.currentTimeMillis() + ",执行时间:"+(System.currentTimeMillis()-startTime));
                                        listener.onSdkPaySuccess();
                                        break;
                                    case 1:// 取消支付
                                    case 2:
                                        success = false;
                                        moreDesc.append("_SDK支付失败，失败描述:未支付,时间:" + System.currentTimeMillis() + ",执行时间:"+(System.currentTimeMillis()-startTime));
                                        params.put("more_desc", moreDesc.toString());
                                        listener.onPayFail(new PublicResBean().error(
                                                errCode, "订单已取消"));
                                        break;
                                    default:// 支付失败
                                        success = false;
                                        moreDesc.append("_SDK支付失败,时间:" + System.currentTimeMillis() + ",执行时间:"+(System.currentTimeMillis()-startTime));
                                        params.put("more_desc", moreDesc.toString());
                                        listener.onPayFail(new PublicResBean().error(errCode, "失败"));
                                        break;
                                }
                                String endTime = TimeUtils.getFormatDate1();
                                try {
                                    // The server is notified for every errCode, with the order
                                    // number and the "errdes" extra, which may be null. Any
                                    // exception becomes an error bean of type 12, so the
                                    // completion step still receives a non-null result.
                                    HashMap<String, String> notice = new HashMap<>();
                                    notice.put("orderNum", orderBean.orderNum);
                                    notice.put("result", String.valueOf(0));
                                    notice.put("desc", errDesc);
                                    notice.put("resultInfo", "");
                                    results.add(notice);
                                    PayLog.i("正在通知服务端");
                                    res = requestNotify(payWay,
                                            results, requestParam, endTime, 2);
                                } catch (Exception e) {
                                    PayLog.i("通知失败，通讯发生异常");
                                    PayLog.printStackTrace(e);
                                    res = new PublicResBean().error(12, e);
                                }
                                return res;
                            }

                            // Only when the SDK reported success does this pick a final outcome,
                            // because the failure cases were already reported in notifyServer. A
                            // MonthOrderNotifyBeanInfo with errorType 0 and result "1" goes to
                            // onResult. Any other result value goes to onPayFail. A nonzero
                            // errorType, or a reply of another type, goes to onNotifyFail together
                            // with the JSON of the notice list.
                            protected void handleNotifyResult(PublicResBean result) {
                                super.onPostExecute(result);
                                if (success) {
                                    String ordercontent = "";
                                    try {
                                        // If serialisation throws, ordercontent stays "" and
                                        // onNotifyFail is still called with it.
                                        ordercontent = JsonUtils.JSONArrayToString(results);
                                    } catch (Exception e) {
                                        PayLog.printStackTrace(e);
                                    }
                                    if (result != null && result instanceof MonthOrderNotifyBeanInfo) {
                                        if (success && result.errorType == 0) {
                                            MonthOrderNotifyBeanInfo bean = (MonthOrderNotifyBeanInfo) result;
                                            if (TextUtils.equals("1", bean.result)) {
                                                moreDesc.append("_订单通知成功,充值成功,时间:" + System.currentTimeMillis() + ",执行时间:"+(System.currentTimeMillis()-startTime));
                                                params.put("more_desc", moreDesc.toString());
                                                listener.onResult(bean);
                                            } else {
                                                moreDesc.append("_订单通知，支付失败,json：" + bean.json + ",时间:" + System.currentTimeMillis() + ",执行时间:"+(System.currentTimeMillis()-startTime));
                                                params.put("more_desc", moreDesc.toString());
                                                listener.onPayFail(result);
                                            }
                                        } else {
                                            moreDesc.append("_订单通知失败，errorType:" + result.errorType + ",时间:" + System.currentTimeMillis() + ",执行时间:"+(System.currentTimeMillis()-startTime));
                                            params.put("more_desc", moreDesc.toString());
                                            listener.onNotifyFail(result, ordercontent);
                                        }
                                    } else {
                                        moreDesc.append("_订单通知失败,时间:" + System.currentTimeMillis() + ",执行时间:"+(System.currentTimeMillis()-startTime));
                                        params.put("more_desc", moreDesc.toString());
                                        listener.onNotifyFail(result, ordercontent);
                                    }
                                }
                                // This logging runs for every outcome, including the SDK failure
                                // paths that skip the block above.
                                if (result!= null && result instanceof MonthOrderNotifyBeanInfo) {
                                    PayLog.i("响应数据：" + result);
                                } else {
                                    PayLog.e("通知失败！");
                                }
                            }

                            // These overrides route the task's background and completion steps to
                            // notifyServer and handleNotifyResult.
                            @Override
                            protected Object doInBackground(Object[] params) {
                                return notifyServer((Void[]) params);
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                handleNotifyResult((PublicResBean) result);
                            }
                        }.executeTask(new Void[0]);
                    }
                }
            }
        };
        // The filter is built only after the receiver object exists, and it also requires the
        // default category.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.broadcast.recharge.lovegame.wap");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(receiver, filter);
        PayLog.d("registerCMBroadcastReceiver:注册广播接受者");
    }

    /**
     * Reached only when an order reply has status "0". A non-empty url is required. The receiver
     * is registered before message 305 is sent, so a result broadcast triggered by that message is
     * not missed. The message carries a copy built from params plus the "url" entry.
     */
    private void handleOrderSuccess(final MonthLoveGameWapOrderBean orderBean, final RechargeCallback rechargeCallback) {
        moreDesc.append("_下订单成功，结束时间:" + System.currentTimeMillis() + ",执行时间:"+(System.currentTimeMillis()-startTime));
        if (orderBean != null && !TextUtils.isEmpty(orderBean.url)) {
            moreDesc.append("_开始支付");
            registerReceiver(orderBean);
            RechargeMsgResult result = new RechargeMsgResult(params);
            result.what = 305;
            result.map.put("url", orderBean.url);
            rechargeCallback.onRechargeMsg(result);
        } else {
            moreDesc.append("_无法支付，原因orderBean为空，或者orderBean.url为空");
            params.put("more_desc", moreDesc.toString());
            // This failure goes through onResult with error 20, not onPayFail, matching the
            // order-failure paths in placeOrder.
            listener.onResult(new PublicResBean().error(20, "下订单失败"));
        }
    }

    /**
     * Safe to call repeatedly: after the first call the field is null, so later calls only log.
     * Any exception from unregistering, such as for a receiver that was never registered, is
     * swallowed.
     */
    final void unregisterReceiver() {
        PayLog.d("unRegisterRDOBroadcastReceiver:取消广播接受者");
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
            receiver = null;
        }
    }

    /**
     * Drops a pending receiver so that no payment broadcast is handled after release.
     */
    @Override
    public void release() {
        unregisterReceiver();
    }

    @Override
    public void placeOrder(String item, String price, String source,
                           RechargeCallback rechargeCallback) {
        // startTime is the base for every "执行时间" figure appended later, including those written
        // from the broadcast and network callbacks.
        startTime = System.currentTimeMillis();
        moreDesc.append("_下订单开始,开始时间:" + startTime);
        PublicResBean bean = null;
        // Request the order up to three times until the server reports status "0"
        for (int i = 1; i <= 3; i++) {
            try {
                // If an attempt throws, bean keeps the reply from the previous attempt, or null if
                // there was none.
                bean = requestOrder(item, price, source, this.params);
            } catch (Exception e) {
                PayLog.printStackTrace(e);
            }
            // The loop stops at the first reply with status "0". Otherwise the last non-null reply
            // from the three attempts is kept.
            if(bean !=null && TextUtils.equals(bean.pubStatus,"0")){
                PayLog.d("服务器下单成功，请求次数："+i+"次");
                break;
            }
        }
        // Both failure branches give the listener the same error 20. The first covers a reply
        // without error whose status is not "0" or whose type is not MonthLoveGameWapOrderBean.
        // The second covers no reply at all or a nonzero errorType. For example, three replies
        // with status "1" and errorType 0 end in the first branch, which appends "服务器返回status:1".
        if (bean != null && bean.errorType == 0) {
            if ("0".equals(bean.pubStatus)
                    && bean instanceof MonthLoveGameWapOrderBean) {
                handleOrderSuccess((MonthLoveGameWapOrderBean) bean,
                        rechargeCallback);
            } else {
                moreDesc.append("_下订单失败,结束时间:" + System.currentTimeMillis() + ",执行时间:"+(System.currentTimeMillis()-startTime)+",服务器返回status:" +
                        (bean != null ? bean.pubStatus : ""));
                params.put("more_desc", moreDesc.toString());
                listener.onResult(new PublicResBean().error(20, "下订单失败"));
            }
        } else {
            moreDesc.append("_下订单失败,结束时间:" + System.currentTimeMillis() + ",执行时间:"+(System.currentTimeMillis()-startTime)+",服务器返回status:" +
                    (bean != null ? bean.pubStatus : ""));
            params.put("more_desc", moreDesc.toString());
            listener.onResult(new PublicResBean().error(20, "下订单失败"));
        }
    }
}
