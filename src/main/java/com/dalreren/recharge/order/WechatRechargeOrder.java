/*
 * Runs a WeChat mobile payment for a recharge. placeOrder requests an order on a NetTask, and a
 * successful reply gives both the order number and the signed fields that startWechatPay puts into
 * a PayReq for the WeChat SDK. queryOrderResult later sends that order number to the server,
 * together with any response text left in WXPayEntryActivity.payRespInfo, and notifyServer turns
 * the server's reply into one listener call. Each step appends timing notes to the inherited
 * moreDesc and copies them into extraParams under "more_desc", so the params map given at
 * construction collects the whole trace. placeOrder has to run before queryOrderResult, because
 * orderNum and startTime are set only there.
 */
package com.dalreren.recharge.order;

import android.app.Activity;
import android.text.TextUtils;

import com.aikan.wxapi.WXPayEntryActivity;
import com.dalreren.recharge.callback.RechargeCallback;
import com.dalreren.recharge.net.NetTask;
import com.dalreren.recharge.netbean.MonthOrderBeanWechatMobilePay;
import com.dalreren.recharge.netbean.MonthOrderNotifyBeanInfo;
import com.dalreren.recharge.netbean.PublicResBean;
import com.dalreren.recharge.utils.JsonUtils;
import com.dalreren.recharge.utils.PayLog;
import com.dalreren.recharge.utils.SystemUtils;
import com.dalreren.recharge.utils.TimeUtils;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads and writes listener, moreDesc, startTime, payRequestSent, payWay and requestParam, none of
 * which is declared in this class, so they come from BaseRecharge; release does nothing here.
 */
public class WechatRechargeOrder extends BaseRecharge {
    /**
     * Null until placeOrder gets a successful order reply, so a query or failure notice sent
     * before that carries a null order number.
     */
    private String orderNum;
    /**
     * The same map object is handed to the superclass, so every put of "more_desc" here changes
     * that shared map; placeOrder also passes it to requestOrder as the order parameters.
     */
    HashMap<String, String> extraParams;
    private Activity activity;

    public WechatRechargeOrder(Activity activity, String requestParam,
                               HashMap<String, String> params, String payWay,
                               OrderParams listener) {
        super(activity, requestParam, params, payWay, listener);
        this.activity = activity;
        this.extraParams = params;
    }

    /**
     * Sends the PayReq only when all seven prepay fields are non-empty and the installed client is
     * new enough; sendReq's return value is only logged, and payRequestSent becomes true either
     * way.
     */
    private void startWechatPay(MonthOrderBeanWechatMobilePay monthOrderBeanWechatMobilePay) {
        // Any null or empty field fails the order with code 24 before the SDK is touched, and no
        // server notice is sent on this path.
        if (monthOrderBeanWechatMobilePay == null
                || TextUtils.isEmpty(monthOrderBeanWechatMobilePay.appid)
                || TextUtils.isEmpty(monthOrderBeanWechatMobilePay.noncestr)
                || TextUtils.isEmpty(monthOrderBeanWechatMobilePay.packageVaule)
                || TextUtils.isEmpty(monthOrderBeanWechatMobilePay.partnerid)
                || TextUtils.isEmpty(monthOrderBeanWechatMobilePay.prepayid)
                || TextUtils.isEmpty(monthOrderBeanWechatMobilePay.sign)
                || TextUtils.isEmpty(monthOrderBeanWechatMobilePay.timestamp)
        ) {
            this.moreDesc.append("_支付失败，有个参数为空,结束时间:" + System.currentTimeMillis()
                    + ",执行时间:" + (System.currentTimeMillis() - startTime) + ",json:"
                    + monthOrderBeanWechatMobilePay.toString());
            this.extraParams.put("more_desc", this.moreDesc.toString());
            this.listener.onPayFail(new PublicResBean().error(24, "下订单失败"));
            return;
        }

        listener.onStatusChange(1, "正在跳转至微信...");

        moreDesc.append("_下订单成功，结束时间:" + System.currentTimeMillis()
                + ",执行时间:" + (System.currentTimeMillis() - startTime));
        moreDesc.append("_开始支付");
        // The SDK instance is created and registered with the appid from the order reply, so the
        // app id comes from the server for each order.
        IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, monthOrderBeanWechatMobilePay.appid);
        msgApi.registerApp(monthOrderBeanWechatMobilePay.appid);
        // Compares the installed client's API level with the SDK's PAY_SUPPORTED_SDK_INT; a lower
        // level takes the else branch.
        boolean isPaySupported = msgApi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
        if (isPaySupported) {
            PayReq request = new PayReq();
            request.appId = monthOrderBeanWechatMobilePay.appid;
            request.partnerId = monthOrderBeanWechatMobilePay.partnerid;
            request.prepayId = monthOrderBeanWechatMobilePay.prepayid;
            request.nonceStr = monthOrderBeanWechatMobilePay.noncestr;
            request.timeStamp = monthOrderBeanWechatMobilePay.timestamp;
            request.packageValue = monthOrderBeanWechatMobilePay.packageVaule;
            request.sign = monthOrderBeanWechatMobilePay.sign;
            boolean sendReq = msgApi.sendReq(request);
            payRequestSent = true;
            PayLog.d("wechatMobile request is send:" + sendReq);

            return;
        } else {
            // An older client is reported twice: to the listener through onPayFail with code 25
            // and an upgrade message for the user, then to the server through notifyFailure, whose
            // reply is only logged.
            payRequestSent = false;
            moreDesc.append("_微信版本过低，不支持微信支付,wXAppSupportAPI():" + msgApi.getWXAppSupportAPI() + ",PAY_SUPPORTED_SDK_INT:" + Build.PAY_SUPPORTED_SDK_INT
                    + "_微信版本号:" + SystemUtils.getWechatMobileVesion(this.activity));
            extraParams.put("more_desc", moreDesc.toString());
            this.listener.onPayFail(new PublicResBean()
                    .error(25, "微信版本过低，不支持微信支付", "您的微信版本过低，不支持支付，请升级微信版本。"));
            notifyFailure("微信版本过低，微信api判断不支持支付功能");
            return;
        }

    }

    /**
     * Builds a single entry with result "2" and the installed WeChat version appended to reason,
     * then posts it with notify false.
     */
    private void notifyFailure(String reason) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        HashMap<String, String> notice = new HashMap<>();
        notice.put("orderNum", this.orderNum);
        notice.put("resultInfo", "");
        notice.put("result", String.valueOf(2));
        notice.put("desc", reason + "微信版本号:" + SystemUtils.getWechatMobileVesion(this.activity));
        list.add(notice);
        notifyServer(list, TimeUtils.getFormatDate1(), false);
    }

    @Override
    public void release() {

    }

    /**
     * 下订单
     */
    @Override
    public void placeOrder(final String item, final String price, final String source, final RechargeCallback callback) {
        // Every later elapsed-time note in this class subtracts from this startTime, so calling
        // placeOrder again restarts those timings.
        startTime = System.currentTimeMillis();
        moreDesc.append("_下订单开始,开始时间:" + startTime);
        // requestOrder runs in doInBackground, and the reply is handled in onPostExecute, which
        // either starts the SDK call or reports the failure.
        new NetTask() {
            protected PublicResBean doInBackground(Void... voidArr) {
                return requestOrder(item, price, source, extraParams);
            }

            protected void onPostExecute(final PublicResBean publicResBean) {
                super.onPostExecute(publicResBean);

                // Payment starts only when the reply has errorType 0, pubStatus "0" and the
                // MonthOrderBeanWechatMobilePay type; a null reply or any other combination falls
                // through to the failure block below.
                if (publicResBean != null && publicResBean.errorType == 0) {
                    if ("0".equals(publicResBean.pubStatus) && publicResBean instanceof MonthOrderBeanWechatMobilePay) {
                        MonthOrderBeanWechatMobilePay monthOrderBeanWechatMobilePay = (MonthOrderBeanWechatMobilePay) publicResBean;
                        // queryOrderResult and notifyFailure send this orderNum to the server.
                        orderNum = monthOrderBeanWechatMobilePay.orderNum;
                        startWechatPay(monthOrderBeanWechatMobilePay);
                        return;
                    }
                }

                moreDesc.append("_下订单失败,结束时间:" + System.currentTimeMillis()
                        + ",执行时间:" + (System.currentTimeMillis() - startTime)
                        + ",服务器返回status:" + (publicResBean != null ? publicResBean.pubStatus : ""));
                WechatRechargeOrder.this.extraParams.put("more_desc", moreDesc.toString());
                // A failed order reaches the listener through onResult with code 24, while empty
                // prepay fields in startWechatPay go to onPayFail instead.
                listener.onResult(new PublicResBean().error(24, "下订单失败"));
            }
        }.executeTask(new Void[0]);
    }

    /**
     * 查询订单结果
     */
    @Override
    public void queryOrderResult() {

        // Sends a query entry with result "0" and notify true, so the server's reply, and not this
        // method, decides which listener method ends the flow.
        listener.onStatusChange(1, "正在查询充值结果...");
        PayLog.d("orderQueryStart调用:交易状态查询");
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        HashMap<String, String> notice = new HashMap<>();
        notice.put("orderNum", this.orderNum);
        notice.put("resultInfo", "");
        notice.put("result", String.valueOf(0));
        // Adds the SDK response text to the entry's desc when WXPayEntryActivity has stored one.
        if (!TextUtils.isEmpty(WXPayEntryActivity.payRespInfo)) {
            notice.put("desc", "微信交易状态查询," + WXPayEntryActivity.payRespInfo);
        } else {
            notice.put("desc", "微信交易状态查询");
        }
        list.add(notice);

        moreDesc.append("_订单查询开始，开始时间:" + System.currentTimeMillis()
                + ",执行时间:" + (System.currentTimeMillis() - startTime)
                + (TextUtils.isEmpty(WXPayEntryActivity.payRespInfo) ? "" : "微信sdk回调信息:" + WXPayEntryActivity.payRespInfo));
        // Clears the static field after reading it, so a later query does not reuse this payment's
        // response text.
        WXPayEntryActivity.payRespInfo = null;
        notifyServer(list, TimeUtils.getFormatDate1(), true);
    }

    /**
     * Posts the entry list with requestParam. When notify is false, the reply is
     * only logged and no listener method is called.
     */
    private void notifyServer(final ArrayList<HashMap<String, String>> list,
                              final String date, final boolean notify) {
        // date is formatted once by the caller and passed unchanged into requestNotify, together
        // with payWay, requestParam and the entry list.
        new NetTask() {
            protected PublicResBean doInBackground(Void... voidArr) {
                PayLog.i("正在通知服务端");
                return requestNotify(payWay, list, requestParam, date, 2);
            }

            protected void onPostExecute(PublicResBean publicResBean) {
                super.onPostExecute(publicResBean);
                // With notify true, the reply is routed three ways. A missing or wrongly typed
                // reply, or a nonzero errorType, goes to onNotifyFail with the entries serialized
                // as JSON. A MonthOrderNotifyBeanInfo with errorType 0 goes to onResult when its
                // result is "1" and to onPayFail otherwise.
                if (notify) {
                    String notice = "";
                    // If serialization throws, notice stays empty and the listener is still called.
                    try {
                        notice = JsonUtils.JSONArrayToString(list);
                    } catch (Exception e) {
                        PayLog.printStackTrace(e);
                    }
                    if (publicResBean == null || !(publicResBean instanceof MonthOrderNotifyBeanInfo)) {
                        moreDesc.append("_订单通知失败,时间:" + System.currentTimeMillis()
                                + ",执行时间:" + (System.currentTimeMillis() - startTime));
                        WechatRechargeOrder.this.extraParams.put("more_desc", moreDesc.toString());
                        listener.onNotifyFail(publicResBean, notice);
                    } else if (publicResBean.errorType == 0) {
                        MonthOrderNotifyBeanInfo monthOrderNotifyBeanInfo = (MonthOrderNotifyBeanInfo) publicResBean;
                        if (TextUtils.equals("1", monthOrderNotifyBeanInfo.result)) {
                            moreDesc.append("_订单通知成功,充值成功,时间:" + System.currentTimeMillis()
                                    + ",执行时间:" + (System.currentTimeMillis() - startTime));
                            WechatRechargeOrder.this.extraParams.put("more_desc", moreDesc.toString());
                            listener.onResult(monthOrderNotifyBeanInfo);
                        } else {
                            moreDesc.append("_订单通知，支付失败,json：" + monthOrderNotifyBeanInfo.json
                                    + ",时间:" + System.currentTimeMillis()
                                    + ",执行时间:" + (System.currentTimeMillis() - startTime));
                            WechatRechargeOrder.this.extraParams.put("more_desc", moreDesc.toString());
                            listener.onPayFail(publicResBean);
                        }
                    } else {
                        moreDesc.append("_订单通知失败，errorType:" + publicResBean.errorType
                                + ",时间:" + System.currentTimeMillis()
                                + ",执行时间:" + (System.currentTimeMillis() - startTime));
                        WechatRechargeOrder.this.extraParams.put("more_desc", moreDesc.toString());
                        listener.onNotifyFail(publicResBean, notice);
                    }
                }
                // This logging runs whether notify is true or false, so notices from notifyFailure
                // still leave an error line when the reply is missing or of the wrong type.
                if (publicResBean == null || !(publicResBean instanceof MonthOrderNotifyBeanInfo)) {
                    PayLog.e("通知失败！");
                }
                PayLog.i("响应数据：" + publicResBean);
            }
        }.executeTask(new Void[0]);
    }
}
