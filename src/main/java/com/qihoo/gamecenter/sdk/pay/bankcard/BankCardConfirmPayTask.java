/*
 * Builds and parses the request that confirms a bank-card payment. buildRequestParams reads the
 * user id, access token and payment password from the Intent, and the order id, SMS code and card
 * password from the call arguments. It signs these with the app secret, encrypts the signed query
 * with a fresh key, encrypts that key through KeyManager, and returns only "k" and "d".
 * parseResult turns the JSON reply into a ConfirmPayResult.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.key.KeyManager;
import com.qihoo.gamecenter.sdk.common.task.TaskCallbacks;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.https.net.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class BankCardConfirmPayTask extends TaskCallbacks {

	/**
	 * Holds the extras this task reads; the constructor takes it as given and it is never
	 * reassigned.
	 */
	private Intent intent;

	public BankCardConfirmPayTask(Context context, Intent intent, TaskCallbacks.ResultCallback callback) {
		super(context, callback, true);
		this.intent = intent;
	}

	@Override
	protected String buildRequestBody(Context context, String... params) {
		return null;
	}

	@Override
	protected Object parseResult(JSONObject jsonObj) {
		return parseResponse(jsonObj);
	}

	@Override
	protected Map buildRequestParams(Context context, String... params) {
		// A missing Intent or missing extras are logged and give a null map, but too few call
		// arguments throw instead.
		if(intent == null) {
			DebugLog.error("MMBankCardConfirmPayTask", new Object[] { "Intent is null!" });
			return null;
		}
		// Arguments are positional: 0 is the order id, 1 the SMS code and 2 the card password;
		// only the order id must be non-empty.
		if (params==null || params.length < 3)
			throw new IllegalArgumentException("@ConfirmPayTask: params is null or length illegal!");

		String qihooId = intent.getStringExtra("qihoo_user_id");
		if (TextUtils.isEmpty(qihooId)) {
			DebugLog.error("MMBankCardConfirmPayTask", new Object[] { "Qid is null!" });
			return null;
		}

		String accessToken = intent.getStringExtra("access_token");
		if (TextUtils.isEmpty(accessToken)) {
			DebugLog.error("MMBankCardConfirmPayTask", new Object[] { "Access token is null!" });
			return null;
		}

		String orderId = getParam(0, params);
		if (TextUtils.isEmpty(orderId)) {
			DebugLog.error("MMBankCardConfirmPayTask", "Order Id is null!");
			return null;
		}
		String smsCode = getParam(1, params);
		String cardPwd = getParam(2, params);
		String confirmPwd = intent.getStringExtra("pay_pwd");
		// Logs only whether a password is present, never its value.
		DebugLog.error("MMBankCardConfirmPayTask", "confirm pwd set:" + !TextUtils.isEmpty(confirmPwd));
		// The cookie array must hold at least two entries, since both index 0 and index 1 are
		// read.
		String[] cookies = CurrentUser.getCookieArray();
		if (cookies == null) {
			DebugLog.error("MMBankCardConfirmPayTask", "cookies is null!");
			return null;
		}
		String qCookie = "";
		String tCookie = "";

		// The first two characters of each non-empty cookie are dropped; an empty cookie is sent
		// as "".
		if(!TextUtils.isEmpty(cookies[0]))
			qCookie = cookies[0].substring(2);
		if(!TextUtils.isEmpty(cookies[1]))
			tCookie = cookies[1].substring(2);

		// A TreeMap iterates its keys in alphabetical order, so the query string to be signed is
		// built in a fixed order.
		Map<String, String> paramsMap = new TreeMap<String, String>();
		paramsMap.put("user_id", qihooId);
		paramsMap.put("access_token", accessToken);
		paramsMap.put("order_id", orderId);
		paramsMap.put("app_key", AppInfoUtil.getAppKey(context));
		// Added even when the extra is absent, because a TreeMap accepts null values.
		paramsMap.put("yaphonepwd", confirmPwd);
		paramsMap.put("qcookie", qCookie);
		paramsMap.put("tcookie", tCookie);
		// The SMS code and card password are optional and left out of the signed set when empty.
		if (!TextUtils.isEmpty(smsCode)) {
			paramsMap.put("smscode", smsCode);
		}
		if (!TextUtils.isEmpty(cardPwd)) {
			paramsMap.put("cardpwd", cardPwd);
		}
		String sign = AppInfoUtil.buildSignedQuery(paramsMap, AppInfoUtil.getAppSecret(context));

		// The new key is stored in the inherited encryptKey field, so it is still available after
		// this method returns.
		encryptKey = AppInfoUtil.generateKey();
		String d = CryptoUtils.encrypt(sign, encryptKey);

		String k = KeyManager.getInstance().encrypt(encryptKey);
		// The plain parameters are replaced, so only the encrypted key and the encrypted signed
		// query go out.
		paramsMap = new TreeMap<String, String>();
		paramsMap.put("k", k);
		paramsMap.put("d", d);
		DebugLog.debug("MMBankCardConfirmPayTask", getUrl(), "?k=", k, "&d=", d);
		return paramsMap;
	}

	/**
	 * A null reply gives a null result; a reply without error_code gets -1, so isSuccess is false.
	 */
	protected ConfirmPayResult parseResponse(JSONObject object) {
		ConfirmPayResult result = null;
		if (object != null) {
			result = new ConfirmPayResult();
			result.errorCode = object.optInt("error_code", -1);
			result.errorMsg = object.optString("error");
			result.orderId = object.optString("order_id");
		}
		return result;
	}

	@Override
	protected String getUrl() {
		return "https://api.example/bankpay/confirmpay.json";
	}

	public static class ConfirmPayResult {
		private int errorCode = -1;
		private String errorMsg;
		private String orderId;

		public boolean isSuccess() {
			return errorCode == 0;
		}

		public String getErrorMsg() {
			return errorMsg;
		}

		public String getOrderId() {
			return orderId;
		}

		/**
		 * True for exactly two server error codes; every other code, including 0, gives false.
		 */
		public boolean isRetryable() {
			return errorCode == 600116 ||  errorCode == 600122;
		}
	}
}
