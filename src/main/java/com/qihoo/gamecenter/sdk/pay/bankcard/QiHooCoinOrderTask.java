/*
 * Places a payment order with bank_code MOBILE_QCOIN by posting a form to a payment endpoint. The
 * constructor keeps the context and the shared requester. requestData gathers the order fields
 * from the Intent handed to the constructor and adds fixed mode values, the encrypted session
 * cookies and optional device, risk and timing data. It posts them as name/value pairs, and the
 * response body comes back as the task result through doInBackground.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.key.KeyManager;
import com.qihoo.gamecenter.sdk.common.http.HttpRequester;
import com.qihoo.gamecenter.sdk.common.task.AsyncTaskBase;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.util.PrefsUtil;
import com.qihoo.gamecenter.sdk.common.util.ResultBuilder;
import com.qihoo.gamecenter.sdk.common.util.SdkConfig;
import com.qihoo.gamecenter.sdk.pay.info.PayInfoProvider;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.pay.order.TimingReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;

public class QiHooCoinOrderTask extends AsyncTaskBase {

    private Context context;
    private HttpRequester requester;

    public QiHooCoinOrderTask(Context context, Intent intent) {
        super(context, intent);
        this.context = context;
        this.requester = HttpRequester.getInstance(context);
    }

    @Override
    protected String requestData(String... params) {
        // Only the first two cookie entries are read. Each non-empty one loses its first two
        // characters before being stored under Q or T, so an entry "abXYZ" is sent as "XYZ".
        String[] cookies = CurrentUser.getCookieArray();
        final Map<String, String> cookieMap = new HashMap<String, String>();
        if (!TextUtils.isEmpty(cookies[0])) {
            cookieMap.put("Q", cookies[0].substring(2));
        }
        if (!TextUtils.isEmpty(cookies[1])) {
            cookieMap.put("T", cookies[1].substring(2));
        }

        // The cookie pair is serialized as a query string and encrypted through KeyManager. Only
        // that ciphertext is sent, as pay_info1.
        String cookieStr = ResultBuilder.toQueryString(cookieMap);

        KeyManager rsaEncryptor = KeyManager.getInstance();
        String pay_info1 = rsaEncryptor.encrypt(cookieStr);

        // A TreeMap keeps the keys sorted, so both the signing input and the posted list follow
        // key order rather than insertion order. Intent extras that are absent come back as null
        // values, which the TreeMap accepts.
        Map<String, String> paramsMap = new TreeMap<String, String>();
        paramsMap.put("access_token", intent.getStringExtra("access_token"));
        paramsMap.put("amount", intent.getStringExtra("pay_amount"));
        paramsMap.put("app_ext1", intent.getStringExtra("app_ext_1"));
        paramsMap.put("app_ext2", intent.getStringExtra("app_ext_2"));
        paramsMap.put("app_key", AppInfoUtil.getAppKey(context));
        paramsMap.put("app_order_id", intent.getStringExtra("app_order_id"));
        paramsMap.put("app_uid", intent.getStringExtra("app_user_id"));
        paramsMap.put("app_uname", intent.getStringExtra("app_user_name"));
        paramsMap.put("bank_code", "MOBILE_QCOIN");
        paramsMap.put("notify_uri", intent.getStringExtra("notify_uri"));
        paramsMap.put("platform_id", "2");
        paramsMap.put("pay_mode", "21");
        paramsMap.put("product_id", intent.getStringExtra("product_id"));
        paramsMap.put("product_name", intent.getStringExtra("product_name"));
        paramsMap.put("sign_type", "md5");
        paramsMap.put("user_id", intent.getStringExtra("qihoo_user_id"));
        paramsMap.put("src", AppInfoUtil.getSrc(context));
        paramsMap.put("sign_attr", "1");
        paramsMap.put("ret_orderid", "1");
        paramsMap.put("pay_info1", pay_info1);
        paramsMap.put("crypt_type", "rsa");
        paramsMap.put("coupon_code", intent.getStringExtra("coupon_id"));
        paramsMap.put("coupon_amount", intent.getStringExtra("coupon_amount"));
        paramsMap.put("qcoin_amount", intent.getStringExtra("qihoo_amount"));
        paramsMap.put("yaphonepwd_token", intent.getStringExtra("pay_token"));
        paramsMap.put("is_qiku", CurrentUser.isSecureFlag() ? "1" : "0");
        paramsMap.put("channel", AppInfoUtil.getChannel(context));
        DebugLog.debug("QiHooCoinOrderTask", "qcoin_amount:" + intent.getStringExtra("qihoo_amount"));
        // has_qcoinpwd is sent only when the stored pay_pwd_switch is 0 and qcoin_pwd_switch is 1.
        // Any other combination omits the key.
        if (0 == PrefsUtil.getInt(context, "pay_pwd_switch") && 1 == PrefsUtil.getInt(context, "qcoin_pwd_switch")) {
            paramsMap.put("has_qcoinpwd", "1");
        }
        // device_info, quick_info and risk_control are each added only when non-empty, so empty
        // values never enter the signed set.
        String deviceInfo = AppInfoUtil.getDeviceInfo(context);
        if (!TextUtils.isEmpty(deviceInfo)) {
            paramsMap.put("device_info", deviceInfo);
        }

        String quickInfo = PayInfoProvider.getQuickInfo(context);
        if (!TextUtils.isEmpty(quickInfo)) {
            paramsMap.put("quick_info", quickInfo);
        }

        String riskControl = PayInfoProvider.getRiskControl(context);
        if (!TextUtils.isEmpty(riskControl)) {
            paramsMap.put("risk_control", riskControl);
        }

        // The st timing parameter is present only when statistics are enabled in SdkConfig.
        if (SdkConfig.statEnabled) {
            String st = TimingReporter.buildStatParams("1");
            paramsMap.put("st", st);
        }

        // The signature is computed before m2 is put, so m2 is not among the entries passed to
        // signParams.
        String sign = AppInfoUtil.signParams(paramsMap, AppInfoUtil.getSignSecret(context));
        paramsMap.put("m2", AppInfoUtil.getM2(context));

        // Entries are copied in sorted key order into BasicNameValuePair form for the POST body.
        ArrayList<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>();
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            if (entry == null) {
                continue;
            }
            DebugLog.debug("QiHooCoinOrderTask", entry.getKey());
            paramsList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        DebugLog.debug("QiHooCoinOrderTask", "https://mgame.sdk.example/internal/mobile_pay.json?", "?", sign);
        return this.requester.post("https://mgame.sdk.example/internal/mobile_pay.json?", paramsList);
    }

    /**
     * The params array must really be a String[] at run time, otherwise the cast throws
     * ClassCastException. requestData ignores these values and reads only the Intent.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return requestData((String[]) params);
    }
}
