/*
 * Runs one web payment for an order. placeOrder asks the server for the order, and on success it
 * registers a broadcast receiver and passes the returned payment url to the caller through the
 * callback. When the payment result action is broadcast, the receiver unregisters itself and runs
 * a NetTask. Its background step reads the error code, reports failures to the listener and
 * notifies the server, polling the server when the payment reported success. Its result step maps
 * the server reply to onResult, onPayFail or onNotifyFail. At each stage the moreDesc log is
 * appended to, timed against the startTime that placeOrder sets, and copied into params under
 * more_desc.
 */
package com.dalreren.recharge.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.dalreren.recharge.callback.RechargeCallback;
import com.dalreren.recharge.bean.RechargeMsgResult;
import com.dalreren.recharge.net.NetTask;
import com.dalreren.recharge.netbean.MonthOrderNotifyBeanInfo;
import com.dalreren.recharge.netbean.OrderBeanMMWapbPay;
import com.dalreren.recharge.netbean.PublicResBean;
import com.dalreren.recharge.utils.JsonUtils;
import com.dalreren.recharge.utils.PayLog;
import com.dalreren.recharge.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @description MM计费
 */
public class MmWapOrder extends BaseRecharge {
	public MmWapOrder(Context context,String requestParam,HashMap<String,String> params,String payWay,OrderParams listener) {
        super(context,requestParam,params,payWay,listener);
    }

	/**
	 * Set by registerReceiver and null when nothing is registered; unregisterReceiver checks it,
	 * so calling that again does nothing.
	 */
	private BroadcastReceiver receiver;

    /**
     * The order bean is captured so that the notification record can carry its orderNum.
     */
    private void registerReceiver(final OrderBeanMMWapbPay orderBeanMmWabpPay) {
        //注册广播，task调用支付后，第三方支付发送支付结果广播，接受
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PayLog.d("registerMMWapBroadcastReceiver:onReceive调用");
                String intentAction = intent.getAction();
                if (TextUtils.isEmpty(intentAction)) {
                    PayLog.d("registerMMWapBroadcastReceiver:onReceive调用，action为空");
                } else {
                    // Unregistering before any other work means a registration handles at most one
                    // result broadcast.
                    if (intentAction.equals("com.broadcast.recharge.mm.wabp.pay")) {
                        // 注销该广播
                        unregisterReceiver();

                        new NetTask() {
                            // Holds the single record sent to the server; onNotifyResult
                            // serializes it for onNotifyFail.
                            final ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
                            // Set by the err_code switch, true only for code 0. It decides whether
                            // the server is polled and whether onNotifyResult reports anything to
                            // the listener.
                            boolean shouldNotify = true;

                            // Reports failures to the listener at once, then notifies the server
                            // and returns its reply, or an error bean if anything in the notify
                            // block throws.
                            protected PublicResBean notifyServer(Void... voids) {
                                // 获取错误编码
                                int result = intent.getIntExtra("err_code",99);
                                // 错误描述-第三方支付sdk返回
                                String desc = intent.getStringExtra("errdes");
                                // The extra detail from the payment side is logged only when it is
                                // non-empty.
                                String more_desc = intent.getStringExtra("more_desc");
                                if (!TextUtils.isEmpty(more_desc)) {
                                    moreDesc.append("【" + payWay + "支付详情:" + more_desc + "】");
                                }
                                // A missing err_code extra reads as 99 and so takes the default
                                // branch.
                                switch (result) {
                                    // Success: the listener gets status 1 with a "querying result"
                                    // message, and the final outcome waits for the server poll
                                    // below.
                                    case 0:
                                        // 支付成功 resultType
                                        shouldNotify = true;
                                        //提访问页面提示信息
                                        listener.onStatusChange(1,"正在查询充值结果，请稍后");
                                        break;
                                    // Codes 1 and 2 mean the order was cancelled. onPayFail is
                                    // sent now, and the single notification below is not passed on
                                    // to the listener.
                                    case 1:
                                    case 2:
                                        shouldNotify = false;
                                        moreDesc.append("_SDK支付失败，失败描述:" + "未支付" + ",时间:" + System.currentTimeMillis() + ",执行时间:" + (System.currentTimeMillis()-startTime));
                                        params.put("more_desc", moreDesc.toString());
                                        //调用第三方失败,订单已取消
                                        PublicResBean bean = new PublicResBean().error(result, "订单已取消");
                                        listener.onPayFail(bean);
                                        break;
                                    // Every other code, including a missing one (99), is reported
                                    // as a generic failure with that code.
                                    default:
                                        shouldNotify = false;
                                        moreDesc.append("_SDK支付失败,时间:" + System.currentTimeMillis());
                                        moreDesc.append(",执行时间:" + (System.currentTimeMillis()-startTime));
                                        params.put("more_desc", moreDesc.toString());
                                        // 调用第三方失败
                                        PublicResBean bean1 = new PublicResBean().error(result, "失败");
                                        listener.onPayFail(bean1);
                                        break;
                                }
                                // One timestamp is shared by every notify request of this task.
                                String dcTime = TimeUtils.getFormatDate1();
                                try {
                                    HashMap<String, String> recodeInfo = new HashMap<String, String>();
                                    recodeInfo.put("orderNum", orderBeanMmWabpPay.orderNum);
                                    // The record sends result "0" and the payment side's
                                    // description; the outcome of the switch travels only through
                                    // shouldNotify.
                                    recodeInfo.put("result", String.valueOf(0));
                                    recodeInfo.put("desc", desc);
                                    recodeInfo.put("resultInfo", "");
                                    results.add(recodeInfo);
                                    PayLog.i("正在通知服务端");
                                    PublicResBean bean = null;
                                    if (shouldNotify) {
                                        long startTime = System.currentTimeMillis();
                                        // Up to 4 requests, each after a 7 s sleep, stopped once
                                        // 50 s have passed. If each request takes 10 s: request at
                                        // 7, 24 and 41 s, then the check at 58 s breaks after 3
                                        // requests.
                                        for (int i = 0; i < 4; i++) {
                                            try {
                                                Thread.sleep(7000L);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            // Elapsed time is measured from the loop's own local
                                            // startTime, not the order's.
                                            if (System.currentTimeMillis() - startTime > 50000) {
                                                break;
                                            }
                                            bean = requestNotify(payWay, results, requestParam, dcTime, 2);
                                            // Polling goes on only while the reply is a
                                            // MonthOrderNotifyBeanInfo whose result is not "1". A
                                            // null or other reply stops it at once.
                                            if (bean != null && (bean instanceof MonthOrderNotifyBeanInfo)) {
                                                MonthOrderNotifyBeanInfo b = (MonthOrderNotifyBeanInfo) bean;
                                                PayLog.i("充值通知结果: " + b.toString());
                                                if (TextUtils.equals("1", b.result)) {
                                                    break;
                                                }
                                            } else {
                                                break;
                                            }
                                        }
                                    } else {
                                        // On the failure paths the server is told once, with no
                                        // wait.
                                        bean = requestNotify(payWay, results, requestParam, dcTime, 2);
                                    }
                                    return bean;
                                } catch (Exception e) {
                                    PayLog.i("通知失败，通讯发生异常");
                                    PayLog.printStackTrace(e);
                                    // Error code 12 is not a MonthOrderNotifyBeanInfo, so
                                    // onNotifyResult treats it as a failed notification.
                                    return new PublicResBean().error(12, e);
                                }
                            }

                            protected void onNotifyResult(PublicResBean bean) {
                                super.onPostExecute(bean);
                                // On failure paths the listener was already told in notifyServer,
                                // so only logging follows.
                                if (shouldNotify) {
                                    String resultString = "";
                                    // If serialization throws, resultString stays empty for
                                    // onNotifyFail.
                                    try {
                                        resultString = JsonUtils.JSONArrayToString(results);
                                    } catch (Exception e) {
                                        PayLog.printStackTrace(e);
                                    }
                                    // A null reply, or any other bean type such as the code 12
                                    // error, counts as a failed notification.
                                    if (bean == null || !(bean instanceof MonthOrderNotifyBeanInfo)) {
                                        moreDesc.append("_订单通知失败,时间:" + System.currentTimeMillis());
                                        moreDesc.append(",执行时间:" + (System.currentTimeMillis()-startTime));
                                        params.put("more_desc", moreDesc.toString());
                                        listener.onNotifyFail(bean,resultString);
                                    } else {
                                        // errorType 0 with result "1" means the recharge
                                        // succeeded; errorType 0 with any other result is a
                                        // payment failure; a non-zero errorType is a notify
                                        // failure.
                                        if (bean.errorType == 0) {
                                            MonthOrderNotifyBeanInfo mbBean = (MonthOrderNotifyBeanInfo) bean;
                                            if (TextUtils.equals("1", mbBean.result)) {
                                                moreDesc.append("_订单通知成功,充值成功,时间:" + System.currentTimeMillis());
                                                moreDesc.append(",执行时间:" + (System.currentTimeMillis()-startTime));
                                                params.put("more_desc", moreDesc.toString());
                                                listener.onResult(mbBean);
                                            } else {
                                                moreDesc.append("_订单通知，支付失败,json：" + mbBean.json + ",时间:" + System.currentTimeMillis());
                                                moreDesc.append(",执行时间:" + (System.currentTimeMillis()-startTime));
                                                params.put("more_desc", moreDesc.toString());
                                                listener.onPayFail(bean);
                                            }
                                        } else {
                                            moreDesc.append("_订单通知失败，errorType:" + bean.errorType + ",时间:" + System.currentTimeMillis());
                                            moreDesc.append(",执行时间:" + (System.currentTimeMillis()-startTime));
                                            params.put("more_desc", moreDesc.toString());
                                            listener.onNotifyFail(bean,resultString);
                                        }
                                    }
                                }
                                // Logs the reply whatever shouldNotify was.
                                if (bean != null && bean instanceof MonthOrderNotifyBeanInfo) {
                                    PayLog.i("响应数据：" + bean);
                                } else {
                                    PayLog.e("通知失败！");
                                }
                            }

                            // The background step delegates to notifyServer.
                            @Override
                            protected Object doInBackground(Object[] params) {
                                return notifyServer((Void[]) params);
                            }

                            // The result step passes notifyServer's return value to
                            // onNotifyResult.
                            @Override
                            protected void onPostExecute(Object result) {
                                onNotifyResult((PublicResBean) result);
                            }
                        }.executeTask(new Void[0]);
                    }
                }
            }
        };
        // The filter matches only the action the receiver checks, plus the default category.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.broadcast.recharge.mm.wabp.pay");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // 注册该广播接收者
        context.registerReceiver(receiver, filter);
        PayLog.d("registerCMBroadcastReceiver:注册广播接受者");
    }

    /**
     * Errors from the platform unregister call are ignored. The field is cleared anyway, so later
     * calls skip it.
     */
    final void unregisterReceiver() {
        // 注销广播
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
            receiver = null;
        }
    }

    /***
     * 归还资源
     */
    @Override
    public void release() {
        // Drops a receiver still waiting for a result, for example when the payment never
        // broadcast one.
        unregisterReceiver();
    }

    /**
     * On success the payment url goes out through callback.onRechargeMsg. On failure an error bean
     * with code 20 goes to listener.onResult.
     */
    @Override
	public void placeOrder(String item, String price, String source, RechargeCallback callback) {
        // startTime is reset here, and every later "执行时间" in moreDesc is measured from it.
        startTime = System.currentTimeMillis();
        moreDesc.append("_下订单开始,开始时间:" + startTime);
        PublicResBean serverBean = null;
        // Up to 3 attempts, stopping at the first pubStatus "0". A throwing attempt leaves
        // serverBean at the previous attempt's value: if attempt 1 returns "1" and attempts 2 and
        // 3 throw, that "1" bean is judged below.
        for (int i = 1; i <= 3; i++) {
            try {
                serverBean = requestOrder(item, price, source, params);
            } catch (Exception e) {
                PayLog.printStackTrace(e);
            }
            if (serverBean != null && TextUtils.equals(serverBean.pubStatus, "0")) {
                PayLog.d("服务器下单成功，请求次数：" + i + "次");
                break;
            }
        }
        // 获取充值类型
        if (serverBean != null && "0".equals(serverBean.pubStatus) && serverBean instanceof OrderBeanMMWapbPay) {
            // Success needs pubStatus "0", this bean type and a non-empty url; anything else falls
            // through to the error path.
            OrderBeanMMWapbPay orderBeanMmWabpPay = (OrderBeanMMWapbPay) serverBean;
            if (!TextUtils.isEmpty(orderBeanMmWabpPay.url)) {
                moreDesc.append("_下订单成功，结束时间:" + System.currentTimeMillis()+",执行时间:" + (System.currentTimeMillis()-startTime));
                // The receiver is registered before the url is handed out, so a result broadcast
                // that follows the payment page is caught.
                registerReceiver(orderBeanMmWabpPay);
                moreDesc.append("_开始支付");
                RechargeMsgResult msg = new RechargeMsgResult(params);
                // Message code 307 carries the url in its map, alongside the request params passed
                // to the message.
                msg.what = 307;
                msg.map.put("url", orderBeanMmWabpPay.url);
                callback.onRechargeMsg(msg);
                return;
            }
        }
        //提示错误
        moreDesc.append("_下订单失败" + ",结束时间:" + System.currentTimeMillis()+",执行时间:" + (System.currentTimeMillis()-startTime)+",服务器返回status:" + (serverBean != null ? serverBean.pubStatus : ""));
        // The logged server status is empty when no bean came back at all.
        params.put("more_desc", moreDesc.toString());
        // The failure goes to onResult as error code 20, not to onPayFail.
        PublicResBean error = new PublicResBean().error(20, "下订单失败");
        listener.onResult(error);
    }
}
