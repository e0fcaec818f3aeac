/*
 * Fetches the next page of a user's history list from the server in the background. doInBackground
 * passes the String arguments to request, which builds the query, signs it, encrypts it into "k"
 * and "d", and posts it synchronously through httpClient. The response string comes back on
 * onPostExecute, goes to the base onResponse, and then goes to the listener set by setCallback, if
 * one is set. The page number comes from how many records the caller already holds.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.key.KeyManager;
import com.qihoo.gamecenter.sdk.common.task.AsyncTaskBase;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.https.net.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;

public class HistoryRecordTask extends AsyncTaskBase {
	/**
	 * The number of records the caller already has, used to pick the next page.
	 */
	private int count = 0;
	private final int pageSize = 15;
	private ResultListener callback;
	
	public HistoryRecordTask(Context context, int count, Intent intent) {
		super(context, intent);
		this.count = count;
	}

	/**
	 * Must be set before the task finishes, or the response reaches only the base class.
	 */
	public void setCallback(ResultListener callback) {
		this.callback = callback;
	}
	
	
	
	@Override
	protected String request(String... params) {
		return buildHistoryRequest(params);
	}

	@Override
	protected void onResponse(String response) {
		super.onResponse(response);
		if (callback != null)
			callback.onResult(response);
	}

	private String buildHistoryRequest(String... params) {
		// Rounds up count/15. For example, 30 gives 2 pages and asks for page 3, 31 gives 3 pages
		// and asks for page 4, and 0 asks for page 1.
		int pageCount = count % pageSize == 0 ? (count / pageSize) : count / pageSize + 1;
		int page = count == 0 ? 1 : pageCount + 1;
		
		String url = "https://api.example/page/history_list_v2";
		Map<String, String> paramsMap = new TreeMap<String, String>();
		paramsMap.put("page", String.valueOf(page));
		paramsMap.put("page_size", String.valueOf(pageSize));
		paramsMap.put("app_key", AppInfoUtil.getAppKey(context));
		paramsMap.put("user_id", intent.getStringExtra("qihoo_user_id"));
		paramsMap.put("access_token", intent.getStringExtra("access_token"));
		paramsMap.put("order_type", intent.getStringExtra("order_type"));
		// The "Type" extra must be present, since equals is called on it; the value "all" leaves
		// the type filter out.
		String type = intent.getStringExtra("Type");
		if(!type.equals("all"))
		{
			paramsMap.put("type", type);
		}
		long currentTime = System.currentTimeMillis();
		// A millisecond timestamp becomes part of the signed query, so each request signs a
		// different string.
		paramsMap.put("t", String.valueOf(currentTime));
		DebugLog.debug("HistoryRecordTask", "count = ", count);
		DebugLog.debug("HistoryRecordTask", "page = ", page);
		String str = AppInfoUtil.buildSignedQuery(paramsMap, AppInfoUtil.getAppSecret(context));
		DebugLog.debug("HistoryRecordTask", url, "?", str);

		cryptKey = AppInfoUtil.generateKey();
		String d = CryptoUtils.encrypt(str, cryptKey);
		String k = KeyManager.getInstance().encrypt(cryptKey);
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("k", k));
		postParams.add(new BasicNameValuePair("d", d));
		// The same one-time key that encrypted the query is handed to the post call with the
		// encrypted pair.
		String result = httpClient.post(postParams, url, cryptKey);
		return result;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The arguments must really be a String array, or this cast throws.
		return request((String[])params);
	}
	protected void onPostExecute(Object result) {
		onResponse((String)result);
	}

	public static abstract interface ResultListener {
		public abstract void onResult(String response);
	}
}
