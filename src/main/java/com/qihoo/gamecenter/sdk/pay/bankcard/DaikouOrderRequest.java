/*
 * Posts a withholding pay order built from the pay intent. requestData copies the order fields
 * into a sorted map and adds fixed bank code, platform and pay-mode values. It also adds the sign
 * flag and an optional session token, signs the map, appends m2 and posts the pairs to URL.
 * doInBackground runs requestData and returns the response string. request(callback, token) can
 * swap in a new session token just before the post is built.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.http.HttpCallback;
import com.qihoo.gamecenter.sdk.common.task.AsyncTaskBase;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;

// Places an Alipay withholding order: the order fields of the pay intent, whether the user is to
// sign the withholding contract, and the cashier's session token.
public class DaikouOrderRequest extends AsyncTaskBase {
    static final String URL = "https://mgame.sdk.example/internal/daikou_pay.json";

    private final boolean signFlag;
    /**
     * Not final because request(HttpCallback, String) overwrites it; the latest value is the one
     * requestData sends.
     */
    private String sessionToken;

    public DaikouOrderRequest(Context context, Intent intent, boolean signFlag, String sessionToken) {
        super(context, intent);
        this.signFlag = signFlag;
        this.sessionToken = sessionToken;
    }

    public void request(HttpCallback callback, String sessionToken) {
        // The field is set before request starts, so the post built in the background reads the
        // new token. An empty token leaves session_token out.
        this.sessionToken = sessionToken;
        request(callback);
    }

    @Override
    protected String requestData(String... params) {
        // A TreeMap gives key order both when signing and when the entries are copied into the
        // pair list.
        Map<String, String> paramsMap = new TreeMap<String, String>();
        paramsMap.put("access_token", intent.getStringExtra("access_token"));
        paramsMap.put("amount", intent.getStringExtra("pay_amount"));
        paramsMap.put("app_ext1", intent.getStringExtra("app_ext_1"));
        paramsMap.put("app_ext2", intent.getStringExtra("app_ext_2"));
        paramsMap.put("app_key", AppInfoUtil.getAppKey(context));
        paramsMap.put("app_order_id", intent.getStringExtra("app_order_id"));
        paramsMap.put("app_uid", intent.getStringExtra("app_user_id"));
        paramsMap.put("app_uname", intent.getStringExtra("app_user_name"));
        paramsMap.put("bank_code", "ALIPAY_DAIKOU");
        paramsMap.put("notify_uri", intent.getStringExtra("notify_uri"));
        paramsMap.put("platform_id", "2");
        paramsMap.put("pay_mode", "21");
        paramsMap.put("product_id", intent.getStringExtra("product_id"));
        paramsMap.put("product_name", intent.getStringExtra("product_name"));
        paramsMap.put("sign_type", "md5");
        paramsMap.put("user_id", intent.getStringExtra("qihoo_user_id"));
        paramsMap.put("src", AppInfoUtil.getSrc(context));
        paramsMap.put("ret_orderid", "1");
        paramsMap.put("daikou_sign", signFlag ? "1" : "0");
        // The token is added only when non-empty, and before signParams, so it is covered by the
        // signature.
        if (!TextUtils.isEmpty(sessionToken)) {
            paramsMap.put("session_token", sessionToken);
        }
        AppInfoUtil.signParams(paramsMap, AppInfoUtil.getSignSecret(context));
        // m2 is put after signParams, so it is posted but not part of the signed fields.
        paramsMap.put("m2", AppInfoUtil.getM2(context));

        ArrayList<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>();
        // Iterating the TreeMap's entrySet yields the pairs in key order, m2 included.
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            paramsList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        DebugLog.log("DaikouOrderRequest", URL);
        return httpClient.post(URL, paramsList);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The params must really be a String[] array; any other array type fails this cast with a
        // ClassCastException.
        return requestData((String[]) params);
    }
}
