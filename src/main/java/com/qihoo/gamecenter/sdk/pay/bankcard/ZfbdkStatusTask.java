/*
 * Asks the server for a user's signing status and records whether that user has an account id.
 * buildParams takes the user id from the arguments and the access token from LoginState, adds a
 * return URL made from the app's package name, signs the set and encrypts it into "k" and "d",
 * then appends "m2". On a reply with error_code 0, parseResponse copies the fields of "sign_data"
 * into a ZfbdkStatusResult and saves "true" or "false" in shared preferences. Any other reply
 * gives null.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.key.KeyManager;
import com.qihoo.gamecenter.sdk.common.task.TaskCallbacks;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.https.net.CryptoUtils;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginState;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class ZfbdkStatusTask extends TaskCallbacks {

	/**
	 * Kept because parseResponse receives no Context but needs one to write shared preferences.
	 */
	private Context context;

	public ZfbdkStatusTask(Context context, TaskCallbacks.ResultCallback resultCallback) {
		super(context, resultCallback, true);
		this.context = context;
	}

	@Override
	protected boolean needEncrypt() {
		return true;
	}

	@Override
	protected String buildRequestBody(Context context, String... params) {
		return null;
	}

	@Override
	protected Map buildRequestParams(Context context, String... params) {
		return buildParams(context, params);
	}

	@Override
	protected Object parseResult(JSONObject jsonObj) {
		return parseResponse(jsonObj);
	}

	@Override
	protected String getUrl() {
		return "https://api.example/zfbpay/query_sign_status.json";
	}

	private Map buildParams(Context context, String... params) {
		String qihooId = getParam(0, params);
		if (TextUtils.isEmpty(qihooId)) {
			DebugLog.error("GetZfbdkStatusTask", "GetZfbdkStatusTask: qihooId is null!");
			return null;
		}
		LoginState.getInstance();
		Map<String, String> paramsMap = new TreeMap<String, String>();
		paramsMap.put("user_id", qihooId);
		paramsMap.put("app_key", AppInfoUtil.getAppKey(context));
		paramsMap.put("access_token", LoginState.getAccessToken());
		// The return URL uses a custom scheme followed by this app's package name.
		paramsMap.put("return_url", "qihooonlinepay://" + context.getPackageName());

		String appSecret = AppInfoUtil.getAppSecret(context);
		String sign = AppInfoUtil.buildSignedQuery(paramsMap, appSecret);
		DebugLog.debug("GetZfbdkStatusTask", "params=", sign);

		if (needEncrypt()) {
			encryptKey = AppInfoUtil.generateKey();
			String d = CryptoUtils.encrypt(sign, encryptKey);
			String k = KeyManager.getInstance().encrypt(encryptKey);
			paramsMap = new TreeMap<String, String>();
			paramsMap.put("k", k);
			paramsMap.put("d", d);

			String url = getUrl();
			DebugLog.debug("GetZfbdkStatusTask", url, "?k=", k, "&d=", d);
		}
		// Added after encryption, so "m2" is sent in the clear and is not part of the signed
		// query.
		paramsMap.put("m2", AppInfoUtil.getM2(context));
		return paramsMap;
	}

	protected ZfbdkStatusResult parseResponse(JSONObject object) {
		if (object != null) {
			DebugLog.debug("GetZfbdkStatusTask", "getHttpResp remoteContent=" + object.toString());
			ZfbdkStatusResult result = new ZfbdkStatusResult();
			result.errorCode = object.optInt("error_code", -1);
			result.errorMsg = object.optString("error");
			// Unlike the other tasks, a non-zero error code returns null rather than a result that
			// carries the code.
			if (result.isSuccess()) {
				JSONObject data = object.optJSONObject("sign_data");
				// When "sign_data" is absent, the result is still returned with its string fields
				// left null.
				if (data != null) {
					DebugLog.debug("GetZfbdkStatusTask", "getHttpResp data=" + data.toString());
					result.signUrl = data.optString("sign_url");
					result.token = data.optString("token");
					result.accountId = data.optString("account_id");

					// The preference key uses LoginState's qihoo id, not the user id argument; an
					// empty account_id stores "false".
					if(TextUtils.isEmpty(result.accountId)) {
						saveSharedPreference(context, "com.qihoo.sdk.setdefault", "zfbdk" + LoginState.getQihooId(), "false");
					}
					else {
						saveSharedPreference(context, "com.qihoo.sdk.setdefault", "zfbdk" + LoginState.getQihooId(), "true");
					}
				}
				return result;
			}
		}
		return null;
	}
	public static final void saveSharedPreference(Context context, String prefsName, String key, String value) {
		// Skips writing when the value is empty or the context is null; mode 0 is MODE_PRIVATE,
		// and commit writes synchronously.
		if (!TextUtils.isEmpty(value) && context != null)
			context.getSharedPreferences(prefsName, 0).edit().putString(key, value).commit();
	}
	public static class ZfbdkStatusResult {
		private int errorCode = -1;
		private String errorMsg;
		private String signUrl;
		private String token;
		private String accountId;

		public boolean isSuccess() {
			return errorCode == 0;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getSignUrl() {
			return signUrl;
		}

		public String getToken() {
			return token;
		}

		public String getAccountId() {
			return accountId;
		}

	}
}
