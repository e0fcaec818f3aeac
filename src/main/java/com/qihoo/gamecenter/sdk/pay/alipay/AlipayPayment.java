/*
 * Places an order by fetching an order URL and, when the reply carries pay data, passes that data
 * to the Alipay SDK and turns the SDK's result text into PayCallback statuses. pay stores the
 * activity and callback, then runs ValueLoadTask on the URL; the anonymous HttpCallback sorts the
 * reply into an error, a success that needs no payment, or an Alipay case. runAliPayTask makes the
 * blocking PayTask call on its own thread and posts the result to handler, which reads fields out
 * of it by substring search. The paying flag, orderId and payCallback are shared across these
 * steps, and each outcome is also reported through EventReporter.
 */
package com.qihoo.gamecenter.sdk.pay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.qihoo.gamecenter.sdk.common.http.HttpCallback;
import com.qihoo.gamecenter.sdk.common.res.StringRes;
import com.qihoo.gamecenter.sdk.common.stat.EventReporter;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.pay.PayFlow.PayCallback;
import com.qihoo.gamecenter.sdk.pay.PayFlow.PayStatus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AlipayPayment {
	/**
	 * Overwritten on every pay call, so a second pay on the same instance redirects any pending
	 * handler callbacks to the newer activity and callback.
	 */
	private Activity activity;
	String payData;
	private PayCallback payCallback;
	/**
	 * Set by runAliPayTask and cleared only when handler receives the result message, so it blocks
	 * a second Alipay call while one is running.
	 */
	boolean paying = false;
	/**
	 * Set from the order reply's order_id and sent back in the SUCCESS and ONGOING callbacks after
	 * payment.
	 */
	String orderId = null;
	/**
	 * Maps Alipay result status codes to display text; handler reads only the 9000 and 8000
	 * entries.
	 */
	private static final Map messages = new HashMap();

	static {
		messages.put("9000", "支付成功");
		messages.put("8000", "支付结果确认中");
		messages.put("4000", "系统异常");
		messages.put("4001", "数据格式不正确");
		messages.put("6001", "用户中途取消支付操作");
	}
	
	public void pay(Activity activity, String orderInfo, PayCallback callback) {
		this.activity = activity;
		this.payCallback = callback;
		
		String url = orderInfo;
		
		DebugLog.log("jw", "orderurl:" + url);
		EventReporter.track(this.activity, true, "order_ali_start", false, false, null);
		ValueLoadTask loadTask = new ValueLoadTask(activity, new HttpCallback() {

			@Override
			public void onResult(int errCode, String errMsg, JSONObject json) {
				DebugLog.log("jw", "errcode:" + errCode + ",localErrMsg:"+errMsg + ",json:"+json);
				
				// A transport-level error comes first: a nonzero errCode yields LOCERROR with
				// errMsg, whatever json holds.
				if (errCode != 0) {
					payCallback.onResult(PayStatus.LOCERROR, "", errMsg);
					EventReporter.onEvent(AlipayPayment.this.activity, "360sdk_pay_alipay_fail", EventReporter.toExtra(errMsg));
					EventReporter.track(AlipayPayment.this.activity, true, "order_ali_end_fail", true, false, errMsg);
				} else if (json != null) {
					DebugLog.log("QiHooPayAlipay", "json:" + json.toString());
					String orderJson = json.toString();
					DebugLog.log("jw", "get order json:"+orderJson);
					
					// The keys are found by a plain text search of the whole JSON, so a key that
					// shows up only inside a value also counts. Without paydata or code, the
					// response is treated as an error or a no-pay result. If error_code is also
					// absent, it is reported as an order failure.
					if(orderJson.indexOf("paydata")<0 || orderJson.indexOf("code")<0){
						if (orderJson.indexOf("error_code") < 0) {
							payCallback.onResult(PayStatus.ORDER_FAILURE, "", "下单失败");
							return;
						}
						
						// The default of Integer.MAX_VALUE makes a missing or non-numeric
						// error_code count as a failure and go to the generic ORDER_FAILURE at the
						// end of this block.
						int errorCode = json.optInt("error_code", Integer.MAX_VALUE);
						String errorMsg = json.optString("error");
						if (errorCode != 0) {
							DebugLog.log("QiHooPayAlipay", "下单失败");
							EventReporter.onEvent(AlipayPayment.this.activity, "360sdk_pay_alipay_fail", EventReporter.toExtra(errorCode + ":" + errorMsg));
							
							if (errorCode == 400 || errorCode == 4009909) { 
								payCallback.onResult(PayStatus.ORDER_FAILURE, "", json.optString("error"));
								EventReporter.track(AlipayPayment.this.activity, true, "order_ali_end_fail", true, false, json.optString("error"));
								return;
							} else if (errorCode == 4010201 || errorCode == 4010202) { 
								// 登录已失效
								payCallback.onResult(PayStatus.TOKEN_INVALID, "", "登录已失效,请重新登录");
								EventReporter.track(AlipayPayment.this.activity, true, "order_ali_end_fail", true, false, "登录失效");
								return;
							} else if (errorCode == 4009911 || errorCode == 4009912
									|| errorCode == 4009914 || errorCode == 4009913) { 
								// qt失效		
								payCallback.onResult(PayStatus.QT_INVALID, "", "登录已失效,请重新登录");
								EventReporter.track(AlipayPayment.this.activity, true, "order_ali_end_fail", true, false, "登录失效");
								return;
								
							}
							payCallback.onResult(PayStatus.ORDER_FAILURE, "", errorMsg);
							EventReporter.track(AlipayPayment.this.activity, true, "order_ali_end_fail", true, false, errorMsg);
							return;
						}
						
						// error_code is 0 here, so order_id alone decides the outcome: an empty id
						// is an order failure, while a non-empty id reports SUCCESS without
						// calling Alipay.
						String orderId = json.optString("order_id");
						AlipayPayment.this.orderId = orderId;
						if (TextUtils.isEmpty(orderId)) {
							DebugLog.log("QiHooPayAlipay", "下单失败：" + "errCode="
									+ errCode + "，orderId=" + orderId + "errMsg："
									+ errorMsg);
							EventReporter.onEvent(AlipayPayment.this.activity, "360sdk_pay_alipay_fail", EventReporter.toExtra(errorCode + ":" + errorMsg));
							payCallback.onResult(TextUtils.isEmpty(orderId) ? PayStatus.ORDER_FAILURE
									: PayStatus.FAILURE, "",
									TextUtils.isEmpty(orderId) ? StringRes.getString(StringRes.StringKey.order_num_achieve_fail)
											: errorMsg);
							EventReporter.track(AlipayPayment.this.activity, true, "order_ali_end_fail", true, false, errorMsg);
							return;
						} else {
							DebugLog.log("QiHooPayAlipay", "下单成功：不必调用支付宝");
							payCallback.onResult(PayStatus.SUCCESS, orderId, "");
						}
					} else {
					
						// Both keys were found in the text, but the values are still checked. For
						// example, code "fail" with order_id "123" gives FAILURE with the pay data
						// as the message, while an empty order_id gives ORDER_FAILURE with the
						// order-number string.
						String status = json.optString("code");
						String payData = json.optString("paydata");
						String orderId = json.optString("order_id");
						AlipayPayment.this.orderId = orderId;
						if (!"success".equals(status)
								|| TextUtils.isEmpty(payData)) {
							DebugLog.log("QiHooPayAlipay", "下单失败：" + "orderId="
									+ orderId + "，paydata=" + payData);
							EventReporter.onEvent(AlipayPayment.this.activity, "360sdk_pay_alipay_fail", EventReporter.toExtra(payData));
							payCallback.onResult(TextUtils.isEmpty(orderId) ? PayStatus.ORDER_FAILURE
									: PayStatus.FAILURE, "",
									TextUtils.isEmpty(orderId) ? StringRes.getString(StringRes.StringKey.order_num_achieve_fail)
											: payData);
							EventReporter.track(AlipayPayment.this.activity, true, "order_ali_end_fail", true, false, "订单信息错误");
							return;
						}
						DebugLog.log("QiHooPayAlipay", "下单成功：准备调用支付宝");
						AlipayPayment.this.payData = payData;
						runAliPayTask(payData);
					}
					
					// Reached both after the no-pay success and after runAliPayTask has started,
					// so the order counts as placed even though payment is still pending.
					EventReporter.track(AlipayPayment.this.activity, true, "order_ali_end_succ", true, true, null);
					return;
				} else {
					// errCode is 0 but json is null, which is treated as an order failure.
					payCallback.onResult(PayStatus.ORDER_FAILURE, "", "下单失败");
					EventReporter.track(AlipayPayment.this.activity, true, "order_ali_end_fail", true, false, "未知错误");
				}
			}

		});

		loadTask.execute(url);
	}

	/**
	 * 处理支付信息
	 * @param payInfo 支付信息
	 */
	public void runAliPayTask(final String payInfo) {
		// The start event is tracked even when the call is then ignored because a payment is
		// already running.
		EventReporter.track(activity, true, "pay_ali_start", false, false, null);
		if (paying) {
			return;
		}
		DebugLog.log("QiHooPayAlipay", "支付宝支付接口支付接口调用runAliPayTask");
		paying = true;
		Thread payThread = new Thread() {

			public void run() {
				// If the payment has not returned within one second, the caller is told to show
				// loading. The result removes the message if it is still pending.
				handler.sendEmptyMessageDelayed(1, 1000);
				String strRet = new PayTask(activity).pay(payInfo,true);
				// The result string, which may be null or empty, travels as what 2 and is handled
				// on the handler's thread.
				Message msg = new Message();
				msg.what = 2;
				msg.obj = strRet;
				handler.sendMessage(msg);
			}

		};
		payThread.start();
	}

	/**
	 * Created when the instance is built, so it is bound to that thread's Looper. Message 1 is the
	 * delayed loading notice and message 2 carries the Alipay result.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				payCallback.onResult(true, "");
				break;
			case 2:
				paying = false;
				// Drops the pending loading notice so it cannot arrive after a result that came
				// back in under a second.
				removeMessages(1);
				String strRet = (String) msg.obj;
				
				if (TextUtils.isEmpty(strRet)) {
					DebugLog.log("QiHooPayAlipay", "支付宝支付接口通知result:TextUtils.isEmpty(strRet)==true");
					EventReporter.onEvent(activity, "360sdk_pay_alipay_fail", EventReporter.toExtra("orderId:"+orderId));
					
					if (payCallback != null) {
						payCallback.onResult(PayStatus.FAILURE, "",
								StringRes.getString(StringRes.StringKey.retry_for_recharge_order)); 
					}
					EventReporter.track(activity, true, "pay_ali_end_fail", true, false, "支付结果未返回");
				} else {
					DebugLog.log("QiHooPayAlipay", "支付宝支付接口通知result:" + strRet);
					// statusCode starts as the tag text itself, so a result without the tag
					// matches neither 9000 nor 8000 and falls to the failure branch. For example,
					// "resultStatus={9000};memo={}" gives "9000".
					String statusCode = "resultStatus={";
					int idx = strRet.indexOf(statusCode);
					if (idx > -1) {
						idx += statusCode.length();
						statusCode = strRet.substring(idx, strRet.indexOf("};",
								idx));
						DebugLog.log("QiHooPayAlipay", "支付宝支付接口通知statusCode:"
								+ statusCode);
					}

					// The trade number is only logged; the callbacks use the stored orderId
					// instead.
					String outTradeNo = null;
					String preTag = "out_trade_no=\"";
					idx = strRet.indexOf(preTag);
					if (idx > -1) {
						idx += preTag.length();
						outTradeNo = strRet.substring(idx, strRet.indexOf("\"",
								idx));
					}
					DebugLog.log("QiHooPayAlipay", "tradeNo = ",
							TextUtils.isEmpty(outTradeNo) ? "" : outTradeNo);
					if (statusCode.equals("9000")) {
						preTag = "success=\"";
						idx = strRet.indexOf(preTag);
						// Defaults to the tag text, so a missing success field is never equal to
						// "true". With status 9000 and no "true", neither a callback nor an end
						// event is sent.
						String success = preTag;
						if (idx > -1) {
							idx += preTag.length();
							success = strRet.substring(idx, strRet.indexOf(
									"\"", idx));
						}
						DebugLog.log("QiHooPayAlipay", "success = ", success);
						if (success.equalsIgnoreCase("true")) {
							EventReporter.onEvent(activity, "360sdk_pay_alipay_success");
							if (payCallback != null)
								payCallback.onResult(PayStatus.SUCCESS,
										orderId, (String) messages.get("9000")); 
							
							EventReporter.track(activity, true, "pay_ali_end_succ", true, true, null);
						}
					} else {
						// 8000 is reported as ONGOING with the order id and returns before the
						// memo is read.
						if(statusCode.equals("8000")) {
							if (payCallback != null) {
								payCallback.onResult(PayStatus.ONGOING, orderId, (String)messages.get("8000"));
							}
							EventReporter.track(activity, true, "pay_ali_end_fail", true, false, "错误码:8000");
							return;
						}
						preTag = "memo={";
						idx = strRet.indexOf(preTag);
						// Defaults to the tag text when no memo is present, so the fail event
						// always carries a non-empty reason.
						String failReason = preTag;
						if (idx > -1) {
							idx += preTag.length();
							failReason = strRet.substring(idx, strRet.indexOf(
									"};", idx));
							DebugLog.log("QiHooPayAlipay", "支付宝支付接口通知failReason:"
									+ failReason);
						}
						EventReporter.onEvent(activity, "360sdk_pay_alipay_fail",
								EventReporter.toExtra(failReason));
						// The user sees the generic retry text; the memo goes only to the events.
						if (payCallback != null)
							payCallback.onResult(PayStatus.FAILURE, "",
									StringRes.getString(StringRes.StringKey.retry_for_recharge_order));
						
						EventReporter.track(activity, true, "pay_ali_end_fail", true, false, failReason);
					}
				}
				break;
			default:
				break;
			}
		}

	};
}
