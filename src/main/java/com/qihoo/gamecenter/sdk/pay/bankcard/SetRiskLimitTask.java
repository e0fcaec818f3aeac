/*
 * Sets the amount limit for a user's bank-card payments. buildParams requires user id, access
 * token and pin amount in params slots 0 to 2 and returns null if any is empty. It signs them with
 * the app key and secret, and posts only the encrypted k and d pair built from a new random key.
 * parseResponse keeps just the error code and message, so callers can only check isSuccess.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.key.KeyManager;
import com.qihoo.gamecenter.sdk.common.task.TaskCallbacks;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.https.net.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class SetRiskLimitTask extends TaskCallbacks {
	private static final String TAG = "MMSetRiskLimitTask";
	
	public SetRiskLimitTask(Context context, ResultCallback callback) {
		super(context, callback, true);
	}
	
	@Override
    protected String getUrl() {
        return "https://mgame.example/bankpay/set_limit.json";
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
            DebugLog.error(TAG, "SetRiskLimitTask: vendorId is null!");
            return null;
        }

        String accessToken = getParam(1, params);
        if (TextUtils.isEmpty(accessToken)) {
            DebugLog.error(TAG, "SetRiskLimitTask: access token is null!");
            return null;
        }
        
        // pin_amount is passed through as the caller's string; it is not parsed or range checked
        // here.
        String pinAmount = getParam(2, params);
        if (TextUtils.isEmpty(pinAmount)) {
            DebugLog.error(TAG, "SetRiskLimitTask: pin amount is null!");
            return null;
        }

        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("user_id", uid);
        map.put("app_key", AppInfoUtil.getAppKey(context));
        map.put("access_token", accessToken);
        map.put("pin_amount", pinAmount);

        String psign = AppInfoUtil.getAppSecret(context);
        String sign = AppInfoUtil.buildSignedQuery(map, psign);
        DebugLog.debug(TAG, "params=", sign);

        // The same encryption step as the other bankcard tasks: a fresh key in encryptKey, the
        // signed query in d, and the key encrypted by KeyManager in k. The plain map is discarded.
        if (isPostRequest()) {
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
	
	protected SetRiskLimitResult parseResponse(JSONObject result) {
		if (result == null) {
			return null;
		}
		
		SetRiskLimitResult bindResult = new SetRiskLimitResult();
		bindResult.errorCode = result.optInt("error_code", -1);
		// error is tried first, then error_msg when that is empty.
		bindResult.errorMsg = result.optString("error");
		if (TextUtils.isEmpty(bindResult.errorMsg)) {
			bindResult.errorMsg = result.optString("error_msg");
		}
		
		return bindResult;
	}
	
	public static class SetRiskLimitResult {
		/**
		 * Starts at -1, so a result is a failure unless the reply carried error_code 0.
		 */
		private int errorCode = -1;
		private String errorMsg;
		public boolean isSuccess() {
			return errorCode == 0;
		}
	}
	
}
