/*
 * Places a monthly-order payment with the server, waits for the payment result as a broadcast, and
 * then reports the outcome to the server and to the listener. placeOrder retries the order
 * request, and on success it registers a one-shot receiver and hands the pay URL to the callback
 * with message 209. When the broadcast arrives, the receiver unregisters itself and starts a
 * NetTask. The task maps err_code to a pay status and, only on success, posts a notify request up
 * to three times. deliverResult then routes the notify response to onResult, onPayFail or
 * onNotifyFail, appending each step and its elapsed time to moreDesc.
 */
package com.dalreren.recharge.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dalreren.recharge.bean.RechargeMsgResult;
import com.dalreren.recharge.callback.RechargeCallback;
import com.dalreren.recharge.net.NetTask;
import com.dalreren.recharge.netbean.MonthOrderBeanRDO;
import com.dalreren.recharge.netbean.MonthOrderNotifyBeanInfo;
import com.dalreren.recharge.netbean.OrderNotifyBeanInfo;
import com.dalreren.recharge.netbean.PublicResBean;
import com.dalreren.recharge.utils.JsonUtils;
import com.dalreren.recharge.utils.PayLog;
import com.dalreren.recharge.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MonthOrderTask extends BaseRecharge {

    /**
     * Holds the pending result receiver; it is non-null only between registerRdoReceiver and the
     * first unregisterRdoReceiver, and that method uses the null check to act only once.
     */
    private BroadcastReceiver receiver;

    public MonthOrderTask(Context context, String requestParam, HashMap<String, String> params, String payWay, OrderParams listener) {
        super(context, requestParam, params, payWay, listener);
    }

    /**
     * 注册接收RDO广播
     */
    private void registerRdoReceiver(final MonthOrderBeanRDO rdoBeanInfo) {
        // Each placeOrder that gets a pay URL creates a new receiver here and overwrites the
        // field, so only the latest receiver can be unregistered through it.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PayLog.d("registerRDOBroadcastReceiver:onReceive调用");
                String action = intent.getAction();
                if (TextUtils.isEmpty(action)) {
                    PayLog.d("registerRDOBroadcastReceiver:onReceive调用，action为空");
                    return;
                }
                if (action.equals("com.broadcast.recharge.rdo")) {
                    // Unregistering before any work makes the receiver one-shot, so a repeated
                    // broadcast cannot start a second notify task for the same order.
                    unregisterRdoReceiver();
                    new NetTask() {
                        final ArrayList<HashMap<String, String>> notifyParams = new ArrayList<HashMap<String, String>>();
                        // Starts true, but every branch of the switch in processPayResult sets it,
                        // so deliverResult only sees the value chosen from err_code.
                        boolean paySuccess = true;

                        @Override
                        protected PublicResBean doInBackground(Void... params) {
                            return processPayResult(params);
                        }

                        protected PublicResBean processPayResult(Void... voids) {
                            PublicResBean respBean;
                            String errorDesc;
                            // A missing err_code yields 99, which falls into the default branch
                            // and is treated as a plain failure with pay status 2.
                            int errorCode = intent.getIntExtra("err_code", 99);
                            errorDesc = intent.getStringExtra("errdes");
                            String desc = intent.getStringExtra("more_desc");
                            int payStatus = 2;
                            String errorPage = intent.getStringExtra("err_page");
                            if (!TextUtils.isEmpty(errorPage)) {
                                params.put("err_page", errorPage);
                            }
                            if (!TextUtils.isEmpty(desc)) {
                                moreDesc.append("【" + payWay + "支付详情:" + desc + "】");
                            }
                            // Pay status 1 means success, 4 means the user did not pay (codes 1
                            // and 2), and 2 covers every other code; only status 1 goes on to
                            // notify the server.
                            switch (errorCode) {
                                case 0:
                                    payStatus = 1;
                                    paySuccess = true;
                                    String time = TimeUtils.getFormatDate1();
                                    params.put("month_order_success_time", time);
                                    moreDesc.append("_SDK支付成功,时间" + System.currentTimeMillis() + ",执行时间:" + (System.currentTimeMillis() - startTime));
                                    // The listener hears about success or failure here, before the
                                    // server notify runs, so it can be told twice: first the SDK
                                    // outcome, later the notify outcome.
                                    listener.onSdkPaySuccess();
                                    break;
                                case 1:
                                case 2:
                                    payStatus = 4;
                                    paySuccess = false;
                                    moreDesc.append("_SDK支付失败，失败描述:未支付,时间:" + System.currentTimeMillis() + ",执行时间:" + (System.currentTimeMillis() - startTime));
                                    params.put("more_desc", moreDesc.toString());
                                    listener.onPayFail(new PublicResBean().error(errorCode, "订单已取消"));
                                    break;
                                default:
                                    payStatus = 2;
                                    paySuccess = false;
                                    moreDesc.append("_SDK支付失败,时间:" + System.currentTimeMillis() + ",执行时间:" + (System.currentTimeMillis() - startTime));
                                    params.put("more_desc", moreDesc.toString());
                                    listener.onPayFail(new PublicResBean().error(errorCode, "失败"));
                                    break;
                            }
                            if (1 != payStatus) {
                                respBean = new PublicResBean().error(errorCode, errorDesc);
                            } else {
                                String time = TimeUtils.getFormatDate1();
                                try {
                                    // This local map shadows the inherited params field, so these
                                    // four entries go only into the notify payload and not into
                                    // the shared request parameters.
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("orderNum", rdoBeanInfo.orderNum);
                                    // Only reached when payStatus is 1, so result is always "1" in
                                    // this payload.
                                    params.put("result", String.valueOf(payStatus));
                                    params.put("desc", errorDesc);
                                    params.put("resultInfo", rdoBeanInfo.resultInfo);
                                    notifyParams.add(params);

                                    int attempts = 0;
                                    PayLog.i("正在通知服务端");
                                    // Each pass sleeps 3 seconds before calling the server. The
                                    // loop stops on a null or non-OrderNotifyBeanInfo response, on
                                    // result "1", or after the third attempt, so it makes at most
                                    // three requests and sleeps about 9 seconds.
                                    do {
                                        ++attempts;
                                        SystemClock.sleep(3000);

                                        respBean = requestNotify(payWay, notifyParams, requestParam, time, 2);
                                        if (respBean == null || !(respBean instanceof OrderNotifyBeanInfo)) {
                                            break;
                                        }

                                        OrderNotifyBeanInfo notifyBeanInfo = (OrderNotifyBeanInfo) respBean;
                                        if (TextUtils.equals("1", notifyBeanInfo.result)) {
                                            PayLog.i("充值通知结果: " + notifyBeanInfo.toString());
                                            break;
                                        }

                                        // If result is not "1" after the third try, the last
                                        // response is still returned and deliverResult decides how
                                        // to report it.
                                        if (attempts >= 3) {
                                            break;
                                        }
                                    } while (true);
                                } catch (Exception ex) {
                                    PayLog.i("通知失败，通讯发生异常");
                                    PayLog.printStackTrace(ex);
                                    // A failing notify call becomes an error bean with type 12
                                    // instead of escaping the task, so onPostExecute always
                                    // receives a bean.
                                    respBean = new PublicResBean().error(12, ex);
                                }
                            }
                            return respBean;
                        }

                        @Override
                        protected void onPostExecute(PublicResBean respBean) {
                            deliverResult(respBean);
                        }

                        protected void deliverResult(PublicResBean respBean) {
                            super.onPostExecute(respBean);
                            // The notify payload is serialised only after a successful payment, so
                            // onNotifyFail can resend it; a JSON failure falls back to an empty
                            // string.
                            String notifyJson = "";
                            if (paySuccess) {
                                try {
                                    notifyJson = JsonUtils.JSONArrayToString(notifyParams);
                                } catch (Exception ex) {
                                    notifyJson = "";
                                    PayLog.printStackTrace(ex);
                                }
                            }

                            // The payment failure was already reported in processPayResult, so
                            // when paySuccess is false a missing or wrong-typed response is only
                            // logged, not reported again.
                            if (respBean == null || !(respBean instanceof MonthOrderNotifyBeanInfo)) {
                                if (paySuccess) {
                                    moreDesc.append("_订单通知失败,时间:" + System.currentTimeMillis() + ",执行时间:" + (System.currentTimeMillis() - startTime));
                                    params.put("more_desc", moreDesc.toString());
                                    listener.onNotifyFail(respBean, notifyJson);
                                }
                            } else if (respBean.errorType == 0) {
                                MonthOrderNotifyBeanInfo notifyBeanInfo = (MonthOrderNotifyBeanInfo) respBean;
                                // A result of "1" from the server confirms the recharge; any other
                                // value with errorType 0 is reported as a payment failure and
                                // includes the server json in moreDesc.
                                if (TextUtils.equals("1", notifyBeanInfo.result)) {
                                    moreDesc.append("_订单通知成功,充值成功,时间:" + System.currentTimeMillis() + ",执行时间:" + (System.currentTimeMillis() - startTime));
                                    params.put("more_desc", moreDesc.toString());
                                    listener.onResult(notifyBeanInfo);
                                } else {
                                    moreDesc.append("_订单通知，支付失败,json：" + notifyBeanInfo.json + ",时间:" + System.currentTimeMillis() + ",执行时间:" + (System.currentTimeMillis() - startTime));
                                    params.put("more_desc", moreDesc.toString());
                                    listener.onPayFail(respBean);
                                }
                            } else {
                                // A response of the expected type but with a non-zero errorType
                                // counts as a notify failure, and is reported only after a
                                // successful payment.
                                if (paySuccess) {
                                    moreDesc.append("_订单通知失败，errorType:" + respBean.errorType + ",时间:" + System.currentTimeMillis() + ",执行时间:" + (System.currentTimeMillis() - startTime));
                                    params.put("more_desc", moreDesc.toString());
                                    listener.onNotifyFail(respBean, notifyJson);
                                }
                            }

                            if (respBean != null && respBean instanceof MonthOrderNotifyBeanInfo) {
                                PayLog.i("响应数据：" + respBean);
                            } else {
                                PayLog.e("通知失败！");
                            }
                        }
                    }.executeTask(new Void[0]);
                }
            }
        };
        // The filter has the same action the receiver checks, plus the default category, so only
        // this action reaches onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.broadcast.recharge.rdo");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(receiver, intentFilter);
        PayLog.d("registerRDOBroadcastReceiver:注册广播接受者");
    }

    /**
     * Can be called any number of times: the exception from unregistering a receiver that is
     * already gone is ignored, and clearing the field turns later calls into no-ops.
     */
    final void unregisterRdoReceiver() {
        PayLog.d("unRegisterRDOBroadcastReceiver:取消广播接受者");
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
            receiver = null;
        }
    }

    @Override
    public void release() {
        // Dropping the receiver here means a result broadcast that arrives after release starts no
        // notify task.
        unregisterRdoReceiver();
    }

    @Override
    public void placeOrder(final String item, final String price, final String source, final RechargeCallback callback) {
        // startTime is the baseline for every elapsed time that is appended to moreDesc, including
        // those written later by the receiver's task.
        startTime = System.currentTimeMillis();
        moreDesc.append("_下订单开始,开始时间:" + startTime);
        PayLog.d("开始服务器下订单");
        PublicResBean respBean = null;
        // Tries the order request up to three times and stops at the first response whose
        // pubStatus is "0". A thrown exception is only logged, so respBean keeps the previous
        // attempt's response, or stays null if no attempt succeeded.
        for (int requestCount = 1; requestCount <= 3; requestCount++) {
            try {
                respBean = requestOrder(item, price, source, params);
            } catch (Exception ex) {
                PayLog.printStackTrace(ex);
            }
            if (respBean != null && TextUtils.equals(respBean.pubStatus, "0")) {
                PayLog.d("服务器下单成功，请求次数：" + requestCount + "次");
                break;
            }

        }
        // Example: three attempts that all throw leave respBean null, so the listener gets error
        // 20 and moreDesc records an empty status.
        if (respBean == null || respBean.errorType != 0) {
            moreDesc.append("_下订单失败,结束时间:" + System.currentTimeMillis() + ",执行时间:" + (System.currentTimeMillis() - startTime) + ",服务器返回status:" + (respBean != null ? respBean.pubStatus : ""));
            params.put("more_desc", moreDesc.toString());
            listener.onResult(new PublicResBean().error(20, "下订单失败"));
        } else {
            // Even with errorType 0, the order only goes ahead if status is "0", the bean is a
            // MonthOrderBeanRDO and it has a pay URL; every other case falls through to the same
            // error 20 as above.
            if ("0".equals(respBean.pubStatus) && respBean instanceof MonthOrderBeanRDO) {
                moreDesc.append("_下订单成功，结束时间:" + System.currentTimeMillis() + ",执行时间:" + (System.currentTimeMillis() - startTime));
                MonthOrderBeanRDO rdoBeanInfo = (MonthOrderBeanRDO) respBean;
                if (!TextUtils.isEmpty(rdoBeanInfo.payUrl)) {
                    // The receiver is registered before the callback gets the URL, so a result
                    // broadcast that comes back quickly is not missed.
                    registerRdoReceiver(rdoBeanInfo);
                    RechargeMsgResult msg = new RechargeMsgResult(params);
                    // Message 209 carries the pay URL and the needChangeNet flag to the caller,
                    // which performs the payment; the outcome comes back only through the
                    // broadcast.
                    msg.what = 209;
                    msg.map.put("url", rdoBeanInfo.payUrl);
                    msg.map.put("needChangeNet", rdoBeanInfo.needChangeNet);
                    callback.onRechargeMsg(msg);
                    return;
                }
            }
            // Reached when errorType is 0 but the status, bean type or pay URL check fails; here
            // respBean cannot be null, so the status is always appended.
            moreDesc.append("_下订单失败,结束时间:" + System.currentTimeMillis() + ",执行时间:" + (System.currentTimeMillis() - startTime) + ",服务器返回status:" + (respBean != null ? respBean.pubStatus : ""));
            params.put("more_desc", moreDesc.toString());
            listener.onResult(new PublicResBean().error(20, "下订单失败"));
        }
    }

}
