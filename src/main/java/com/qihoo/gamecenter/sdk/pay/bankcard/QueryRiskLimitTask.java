/*
 * Queries a user's bank-card risk limit settings. buildParams reads user id, access token and a
 * mobile-password flag from params, plus two cookies from CurrentUser, and signs them. Because
 * isPostRequest is always true, it then replaces them with the encrypted k and d pair.
 * parseResponse reads the error fields and, only on success, the pin amount, limit switch,
 * password flag and list of valid amounts into a QueryRiskLimitResult.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.key.KeyManager;
import com.qihoo.gamecenter.sdk.common.task.TaskCallbacks;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.https.net.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryRiskLimitTask extends TaskCallbacks {
	private static final String TAG = "MMQueryRiskLimitTask";
	
	public QueryRiskLimitTask(Context context, ResultCallback callback) {
		super(context, callback, true);
	}
	
	@Override
    protected String getUrl() {
        return "https://mgame.example/bankpay/query_limit.json";
    }
	
	@Override
	protected String getGetParams(Context context, String... params) {
		return null;
	}
	
	@Override
	protected Object parseResult(JSONObject json) {
		return parseResponse(json);
	}
	
	@Override
	protected Map getPostParams(Context context, String... params) {
		return buildParams(context, params);
	}
	
	@Override
	protected boolean isPostRequest() {
		return true;
	}

	private Map buildParams(Context context, String... params) {

        String uid = getParam(0, params);
        if (TextUtils.isEmpty(uid)) {
            DebugLog.error(TAG, "MMQueryRiskLimitTask: vendorId is null!");
            return null;
        }

        String accessToken = getParam(1, params);
        if (TextUtils.isEmpty(accessToken)) {
            DebugLog.error(TAG, "MMQueryRiskLimitTask: access token is null!");
            return null;
        }
        
        // An empty flag is only logged. Unlike user id and token, it does not stop the request,
        // and the value is still put into the map.
        String hasMobilePwd = getParam(2, params);
        if (TextUtils.isEmpty(hasMobilePwd)) {
            DebugLog.error(TAG, "MMQueryRiskLimitTask: hasMobilePwd is null!");
        }

        String qcookie = "";
        String tcookie = "";
        // A null cookie array makes the method return null. Indexes 0 and 1 are read, so the array
        // needs at least two elements. substring(2) drops the first two characters of each
        // non-empty cookie, and an empty cookie is sent as "".
        String[] qtCookies = CurrentUser.getCookieArray();
        if (qtCookies != null) {
            if (!TextUtils.isEmpty(qtCookies[0])){
            	qcookie = qtCookies[0].substring(2);
            }
            if (!TextUtils.isEmpty(qtCookies[1])){
            	tcookie = qtCookies[1].substring(2);
            }
        } else {
            DebugLog.error(TAG, "MMQueryRiskLimitTask: qtCookies is null!");
            return null;
        }

        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("user_id", uid);
        map.put("app_key", AppInfoUtil.getAppKey(context));
        map.put("access_token", accessToken);
        map.put("qcookie", qcookie);
        map.put("tcookie", tcookie);
        map.put("has_mobilepwd", hasMobilePwd);

        String psign = AppInfoUtil.getAppSecret(context);
        String sign = AppInfoUtil.buildSignedQuery(map, psign);
        DebugLog.debug(TAG, "params=", sign);

        if (isPostRequest()) {
            // Each request gets a fresh random key, kept in encryptKey. The signed query is
            // encrypted with it, and the key itself is encrypted by KeyManager. Only k and d
            // replace the plain map.
            encryptKey = AppInfoUtil.generateRandomKey();
            String d = CryptoUtils.encrypt(sign, encryptKey);
            String k = KeyManager.getInstance().encrypt(encryptKey);
            map = new TreeMap<String, String>();
            map.put("k", k);
            map.put("d", d);

            DebugLog.debug(TAG, getUrl(), "?k=", k, "&d=", d);
        }

        return map;
    }
	
	protected QueryRiskLimitResult parseResponse(JSONObject result) {
		if (result == null) {
			return null;
		}
		
		
		DebugLog.debug("dev", "json:" + result.toString());
		
		QueryRiskLimitResult bindResult = new QueryRiskLimitResult();
		bindResult.errorCode = result.optInt("error_code", -1);
		bindResult.errorMsg = result.optString("error");
		// The message falls back to error_msg when error is missing or empty, since optString
		// returns "" for a missing key.
		if (TextUtils.isEmpty(bindResult.errorMsg)) {
			bindResult.errorMsg = result.optString("error_msg");
		}
		
		if (bindResult.isSuccess()) {
			// If a successful reply has no pin_amount, the amount defaults to 20000. limit_switch
			// defaults to 0, which isLimitSwitchOn reads as off.
			bindResult.pinAmount = result.optLong("pin_amount", 20000);
			bindResult.limitSwitch = result.optInt("limit_switch", 0);
			bindResult.mobilePwdFlag = result.optString("has_mobilepwd");
			// validAmounts stays null when valid_amounts is absent, and an entry that is not a
			// number becomes -1.
			JSONArray amountArray = result.optJSONArray("valid_amounts");
			if (amountArray != null) {
				final int size = amountArray.length();
				bindResult.validAmounts = new long[size];
				for (int i = 0; i < size; i++) {
					bindResult.validAmounts[i] = amountArray.optLong(i, -1);
				}
			}
		}
		
		return bindResult;
	}
	
	public static class QueryRiskLimitResult {
		/**
		 * Stays -1 until parseResponse sets it, so a fresh result is not a success.
		 */
		private int errorCode = -1;
		private String errorMsg;
		private long pinAmount;
		private int limitSwitch;
		private String mobilePwdFlag;
		private long[] validAmounts;
		
		public long getPinAmount(){
			return this.pinAmount;
		}
		/**
		 * Only the exact value 1 counts as on.
		 */
		public boolean isLimitSwitchOn(){
			return this.limitSwitch == 1;
		}
		/**
		 * Compares against "1". mobilePwdFlag is assigned only in the success branch of
		 * parseResponse.
		 */
		public boolean isMobilePwdSet(){
			return this.mobilePwdFlag.equals("1");
		}
		public long[] getValidAmounts(){
			return this.validAmounts;
		}
		
		public boolean isSuccess() {
			return errorCode == 0;
		}
	}
	
}
