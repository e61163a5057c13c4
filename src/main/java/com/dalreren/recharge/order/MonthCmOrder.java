/*
 * Runs a monthly-subscription charge in two phases. placeOrder asks the server for an order,
 * retrying up to three times; when the order comes back with a url, it registers a broadcast
 * receiver and passes the url to the callback in a RechargeMsgResult. When a broadcast with action
 * com.broadcast.recharge.cm arrives, the receiver unregisters itself and starts a NetTask. That
 * task maps the broadcast's err_code to a result type, reports the SDK outcome to the listener and
 * notifies the server, whose answer then selects onResult, onPayFail or onNotifyFail. Progress
 * text is appended to the inherited moreDesc buffer and copied into params under more_desc.
 */
package com.dalreren.recharge.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.dalreren.recharge.bean.RechargeMsgResult;
import com.dalreren.recharge.callback.RechargeCallback;
import com.dalreren.recharge.net.NetTask;
import com.dalreren.recharge.netbean.MonthCMOrderPay;
import com.dalreren.recharge.netbean.MonthOrderNotifyBeanInfo;
import com.dalreren.recharge.netbean.PublicResBean;
import com.dalreren.recharge.utils.JsonUtils;
import com.dalreren.recharge.utils.PayLog;
import com.dalreren.recharge.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 中国移动包月计费
 */
public class MonthCmOrder extends BaseRecharge {
	
	public MonthCmOrder(Context context, String requestParam,
			HashMap<String, String> params, String payWay, OrderParams listener) {
		super(context, requestParam, params, payWay,listener);
	}

	/**
	 * Set by registerCmReceiver and cleared by unregisterCmReceiver; a non-null value means a
	 * receiver is registered with context.
	 */
	private BroadcastReceiver cmReceiver;

	/**
	 * Called by placeOrder only for an order with a non-empty url; orderBean supplies the orderNum
	 * that is sent in the server notification.
	 */
	private void registerCmReceiver(
			final MonthCMOrderPay orderBean) {
		cmReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, final Intent intent) {
				PayLog.d("registerCMBroadcastReceiver:onReceive调用");
				String action = intent.getAction();
				if (TextUtils.isEmpty(action)) {
					PayLog.d("registerCMBroadcastReceiver:onReceive调用，action为空");
				} else {
					if (action.equals("com.broadcast.recharge.cm")) {
						// Unregistering first makes the receiver handle only one matching
						// broadcast; later broadcasts for this order are not delivered.
						unregisterCmReceiver();
						new NetTask() {

							/**
							 * 默认支付成功
							 */
							boolean paySuccess = true;

							// Holds the single notification map built in notifyServer;
							// handleNotifyResult serializes it as the notice string passed to
							// onNotifyFail.
							final ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

							// Reads the payment result from the broadcast extras, reports it to
							// the listener and then sends one notification to the server. The
							// returned bean goes to handleNotifyResult; if the request throws, an
							// error bean with code 12 goes there instead.
							protected PublicResBean notifyServer(Void... params) {
								int resultType = 1;
								// A missing err_code defaults to 99, which falls into the default
								// branch below: resultType 2 and onPayFail with the message "失败".
								int err_code = intent.getIntExtra("err_code",
										99);
								String errdes = intent.getStringExtra("errdes");
								String more_desc = intent
										.getStringExtra("more_desc");
								String err_page = intent
										.getStringExtra("err_page");
								// err_page and more_desc are recorded only when they are
								// non-empty.
								if (!TextUtils.isEmpty(err_page)) {
									MonthCmOrder.this.params.put("err_page",
											err_page);
								}
								if (!TextUtils.isEmpty(more_desc)) {
									moreDesc.append("【" + payWay + "支付详情:"
											+ more_desc + "】");
								}
								// err_code sets the result sent to the server: 0 gives resultType
								// 1, 1 or 2 give 4, and anything else gives 2. For example,
								// err_code 2 sets resultType 4 and reports the cancelled-order
								// error with code 2.
								switch (err_code) {
								case 0:
									paySuccess = true;
									String successDate = TimeUtils
											.getFormatDate1();
									MonthCmOrder.this.params.put(
											"month_order_success_time",
											successDate);
									moreDesc.append("_SDK支付成功,时间"
											+ System.currentTimeMillis()
											+ ",执行时间:"
											+ (System.currentTimeMillis() - startTime));
									listener.onSdkPaySuccess();
									break;
								// Each failure branch calls onPayFail before the server is
								// notified, and the server is still notified. handleNotifyResult
								// then reports nothing more, because paySuccess is false.
								case 1:
								case 2:
									paySuccess = false;
									resultType = 4;
									moreDesc
											.append("_SDK支付失败，失败描述:未支付,时间:"
													+ System.currentTimeMillis()
													+ ",执行时间:"
													+ (System.currentTimeMillis() - startTime));
									MonthCmOrder.this.params.put("more_desc",
											moreDesc.toString());
									listener.onPayFail(new PublicResBean().error(
											err_code,
											"订单已取消"));
									break;
								default:
									paySuccess = false;
									resultType = 2;
									moreDesc.append("_SDK支付失败,时间:"
											+ System.currentTimeMillis()
											+ ",执行时间:"
											+ (System.currentTimeMillis() - startTime));
									MonthCmOrder.this.params.put("more_desc",
											moreDesc.toString());
									listener.onPayFail(new PublicResBean().error(
											err_code,
											"失败"));
									break;

								}
								String date = TimeUtils.getFormatDate1();
								PublicResBean responseBean = null;
								try {
									HashMap<String, String> notifyMap = new HashMap<String, String>();
									notifyMap.put("orderNum",
											orderBean.orderNum);
									notifyMap.put("result",
											String.valueOf(resultType));
									notifyMap.put("desc", errdes);
									notifyMap.put("resultInfo", "");
									list.add(notifyMap);
									PayLog.i("正在通知服务端");
									responseBean = MonthCmOrder.this.requestNotify(
											payWay,
											list,
											MonthCmOrder.this.requestParam,
											date, 2);
								} catch (Exception e) {
									PayLog.i("通知失败，通讯发生异常");
									PayLog.printStackTrace(e);
									responseBean = new PublicResBean()
											.error(12,
													e);
								}
								return responseBean;
							}

							// Receives the bean from notifyServer. A listener outcome is chosen
							// here only when the SDK reported success, since failures were already
							// reported in notifyServer.
							protected void handleNotifyResult(
									PublicResBean responseBean) {
								super.onPostExecute(responseBean);
								if (paySuccess) {
									String notice = "";
									try {
										notice = JsonUtils.JSONArrayToString(list);
									} catch (Exception e) {
										PayLog.printStackTrace(e);
									}
									// A null bean, the code-12 error bean from a thrown request,
									// or a bean of any other type ends in onNotifyFail with the
									// notice JSON, which is empty if serialization threw.
									if (responseBean != null
											&& responseBean instanceof MonthOrderNotifyBeanInfo) {
										if (responseBean.errorType == 0) {
											MonthOrderNotifyBeanInfo notifyBean = (MonthOrderNotifyBeanInfo) responseBean;
											// With errorType 0, a notifyBean.result of "1"
											// confirms the charge through onResult; any other
											// result value goes to onPayFail.
											if (TextUtils
													.equals("1",
															notifyBean.result)) {
												moreDesc
														.append("_订单通知成功,充值成功,时间:"
																+ System.currentTimeMillis()
																+ ",执行时间:"
																+ (System.currentTimeMillis() - startTime));
												MonthCmOrder.this.params.put(
														"more_desc",
														moreDesc.toString());
												listener.onResult(notifyBean);
											} else {
												moreDesc
														.append("_订单通知，支付失败,json："
																+ notifyBean.json
																+ ",时间:"
																+ System.currentTimeMillis()
																+ ",执行时间:"
																+ (System.currentTimeMillis() - startTime));
												MonthCmOrder.this.params.put(
														"more_desc",
														moreDesc.toString());
												listener.onPayFail(responseBean);
											}
										} else {
											moreDesc
													.append("_订单通知失败，errorType:"
															+ responseBean.errorType
															+ ",时间:"
															+ System.currentTimeMillis()
															+ ",执行时间:"
															+ (System.currentTimeMillis() - startTime));
											MonthCmOrder.this.params.put(
													"more_desc",
													moreDesc.toString());
											listener.onNotifyFail(responseBean, notice);
										}
									} else {
										moreDesc
												.append("_订单通知失败,时间:"
														+ System.currentTimeMillis()
														+ ",执行时间:"
														+ (System.currentTimeMillis() - startTime));
										MonthCmOrder.this.params.put(
												"more_desc",
												moreDesc.toString());
										listener.onNotifyFail(responseBean, notice);
									}
								}
								// This logging runs for every outcome, including failed payments.
								if (null != responseBean
										&& responseBean instanceof MonthOrderNotifyBeanInfo) {
									PayLog.i("响应数据：" + responseBean);
								} else {
									PayLog.e("通知失败！");
								}
							};

							// doInBackground and onPostExecute only delegate: the task's work goes
							// to notifyServer and its result goes to handleNotifyResult.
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
		// The filter matches only action com.broadcast.recharge.cm together with the default
		// category.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.broadcast.recharge.cm");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// On API 33 and above the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
		// from other apps do not reach it; older versions have no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(cmReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(cmReceiver, intentFilter);
		}
		PayLog.d("registerCMBroadcastReceiver:注册广播接受者");
	}

	/**
	 * Once cmReceiver is null, repeated calls do nothing. An exception from unregisterReceiver,
	 * such as for a receiver that is no longer registered, is swallowed.
	 */
	final void unregisterCmReceiver() {
		PayLog.d("unRegisterRDOBroadcastReceiver:取消广播接受者");
		if (cmReceiver != null) {
			try {
				context.unregisterReceiver(cmReceiver);
			} catch (Exception e) {
			}
			cmReceiver = null;
		}
	}
	/**
	 * Unregisters any pending receiver, so a result broadcast arriving afterwards triggers no
	 * server notification.
	 */
	@Override
	public void release() {
		unregisterCmReceiver();
	}
	
	/**
	 * Records startTime, from which every later execution-time entry in moreDesc is measured.
	 */
	@Override
	public void placeOrder(String item, String price, String source, RechargeCallback callback) {
		final int netTryNum = 3;
		startTime = System.currentTimeMillis();
		moreDesc.append("_下订单开始,开始时间:" + startTime);
		PayLog.d("开始服务器下订单");
		PublicResBean responseBean = null;
		// Makes up to three order requests and stops at the first bean whose pubStatus is "0"; for
		// example, statuses "1" then "0" stop at attempt 2. An attempt that throws leaves
		// responseBean at the previous attempt's value.
		for (int i = 1; i <= netTryNum; i++) {
			try {
				responseBean = requestOrder(item, price, source, params);
			} catch (Exception e) {
				PayLog.printStackTrace(e);
			}
			if (null != responseBean
					&& TextUtils.equals(responseBean.pubStatus, "0")) {
				PayLog.d("服务器下单成功，请求次数：" + i + "次");
				break;
			}
		}
		// After three non-"0" statuses the last bean is kept; if its errorType is 0, it still
		// fails at the pubStatus check below. Order failure is reported through onResult with an
		// error bean of code 20, not through onPayFail.
		if (responseBean == null
				|| responseBean.errorType != 0) {
			moreDesc.append("_下订单失败,结束时间:"
					+ System.currentTimeMillis() + ",执行时间:"
					+ (System.currentTimeMillis() - startTime) + ",服务器返回status:"
					+ (null == responseBean ? "" : responseBean.pubStatus));
			params.put("more_desc", moreDesc.toString());
			listener.onResult(new PublicResBean().error(
					20, "下订单失败"));
		} else {
			// Success needs both status "0" and a MonthCMOrderPay bean; a bean of any other type
			// takes the failure branch.
			if ("0".equals(responseBean.pubStatus)
					&& responseBean instanceof MonthCMOrderPay) {
				moreDesc.append("_下订单成功，结束时间:"
						+ System.currentTimeMillis() + ",执行时间:"
						+ (System.currentTimeMillis() - startTime));
				MonthCMOrderPay orderBean = (MonthCMOrderPay) responseBean;
				// An empty url is treated as a failed order, and no receiver is registered.
				if (!TextUtils.isEmpty(orderBean.url)) {
					registerCmReceiver(orderBean);
					String orderState = params.get("order_state");
					// order_state "3" sends message 301, while any other value, including a
					// missing one, sends 303. Both messages carry params and the url under the key
					// "url".
					if (TextUtils.equals(orderState, "3")) {
	                	RechargeMsgResult rechargeMsgResult = new RechargeMsgResult(params);
	                	rechargeMsgResult.what = 301;
	                	rechargeMsgResult.map.put("url", orderBean.url);
	                	callback.onRechargeMsg(rechargeMsgResult);
					} else {
	                	RechargeMsgResult rechargeMsgResult = new RechargeMsgResult(params);
	                	rechargeMsgResult.what = 303;
	                	rechargeMsgResult.map.put("url", orderBean.url);
	                	callback.onRechargeMsg(rechargeMsgResult);
					}
				} else {
					moreDesc.append("_下订单失败,结束时间:"
							+ System.currentTimeMillis() + ",执行时间:"
							+ (System.currentTimeMillis() - startTime)
							+ ",服务器返回status:"
							+ (null == responseBean ? "" : responseBean.pubStatus));
					params.put("more_desc", moreDesc.toString());
					listener.onResult(new PublicResBean().error(
							20, "下订单失败"));
				}
			} else {
				moreDesc.append("_下订单失败,结束时间:"
						+ System.currentTimeMillis() + ",执行时间:"
						+ (System.currentTimeMillis() - startTime)
						+ ",服务器返回status:"
						+ (null == responseBean ? "" : responseBean.pubStatus));
				params.put("more_desc", moreDesc.toString());
				listener.onResult(new PublicResBean().error(
						20, "下订单失败"));
			}
		}
	}
}
