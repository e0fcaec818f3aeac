/*
 * Requests an SMS verification code for a bank-card order and remembers, per order id, how long
 * the user must wait before asking again. getPostParams validates user id and token from the
 * Intent and order id and phone from params, then signs them together with a timestamp. It sends
 * only an encrypted form: the signed query under a fresh random key (d), and that key encrypted by
 * KeyManager (k). parseResponse records the server's resend interval in a static map shared by
 * every task in the process, which getInterval and getResponseMsg later read by order id.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.key.KeyManager;
import com.qihoo.gamecenter.sdk.common.task.TaskCallbacks;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.https.net.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class GetVerifyCodeTask extends TaskCallbacks {

    private static final String TAG = "OAGetVerifyCodeTask";
    private Intent intent;

    public GetVerifyCodeTask(Context context, Intent intent, ResultCallback callback) {
        super(context, callback, true);
        this.intent = intent;
    }

    @Override
    protected String getUrl() {
        return "https://mgame.example/bankpay/getverify.json";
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

        // Each required value that is empty makes the method log and return null instead of a map.
        // The checks run in order: user id, access token, order id, phone.
        String qid = intent.getStringExtra("qihoo_user_id");
        if (TextUtils.isEmpty(qid)) {
            DebugLog.error(TAG, "@GetBankTask: Qid is NULL!");
            return null;
        }

        String token = intent.getStringExtra("access_token");
        if (TextUtils.isEmpty(token)) {
            DebugLog.error(TAG, "@GetBankTask: Access token is NULL!");
            return null;
        }

        String orderId = getParam(0, params);
        if (TextUtils.isEmpty(orderId)) {
            DebugLog.error(TAG, "@GetBankTask: OrderId is NULL!");
            return null;
        }

        String cardPhone = getParam(1, params);
        if (TextUtils.isEmpty(cardPhone)) {
            DebugLog.error(TAG, "@GetBankTask: Mobile number is NULL!");
            return null;
        }

        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("app_key", AppInfoUtil.getAppKey(context));
        map.put("user_id", qid);
        map.put("order_id", orderId);
        map.put("access_token", token);
        map.put("card_phone", cardPhone);
        // t is the current time in milliseconds, so every request signs a different query.
        map.put("t", String.valueOf(System.currentTimeMillis()));

        final String paramsStr = AppInfoUtil.buildSignedQuery(
                map, AppInfoUtil.getAppSecret(context));

        DebugLog.debug(TAG,
                "https://mgame.example/bankpay/getverify.json", "?",
                paramsStr);

        // The key is stored in the inherited encryptKey field, so it is still available after this
        // call; a new key is made on every call.
        encryptKey = AppInfoUtil.generateRandomKey();
        final String encParams = CryptoUtils.encrypt(
                paramsStr, encryptKey);
        final String encKey = KeyManager.getInstance().encrypt(
                encryptKey);

        // Only k and d are posted; the plain parameters travel only inside d.
        final TreeMap<String, String> postMap = new TreeMap<String, String>();
        postMap.put("k", encKey);
        postMap.put("d", encParams);

        DebugLog.debug(TAG, getUrl(), "?k=", encKey, "&d=", encParams);

        return postMap;
    }

    @Override
    protected boolean isPostRequest() {
        return true;
    }

    /**
     * A null reply gives null. The interval is saved only when error_code is 0, stamped with the
     * current time, and it replaces any earlier record for the same order id. A failed reply
     * leaves the old record in place.
     */
    protected VerifyResult parseResponse(JSONObject result) {
        if (result == null) {
            return null;
        }

        int errorCode = result.optInt("error_code", -1);
        VerifyResult verifyResult = new VerifyResult();
        verifyResult.setErrorCode(errorCode);
        verifyResult.setErrorMsg(result.optString("error", ""));
        verifyResult.orderId = result.optString("order_id", "");
        long interval = result.optInt("interval", 0);
        if (errorCode != -1 && errorCode == 0) {
            VerifyResult.saveInterval(verifyResult.orderId, interval,
                    verifyResult.errorMsg);
        }
        return verifyResult;
    }

    public static class VerifyResult {

        /**
         * Static, so records outlive the task and are shared by all instances. Entries are only
         * added or overwritten, keyed by order id.
         */
        private static HashMap<String, IntervalRecord> intervalRecords = new HashMap<String, IntervalRecord>();
        private int errorCode;
        private String orderId;
        private String errorMsg;

        /**
         * @return the resend interval in second
         */
        public static long getInterval(String orderId) {
            long timeShouldWait = 0;
            // An empty order id, or one with no record, leaves the wait at 0.
            if (!TextUtils.isEmpty(orderId)) {
                IntervalRecord record = intervalRecords.get(orderId);
                if (record != null) {
                    long interval = record.getInterval();
                    long ts = record.getTimestamp();
                    if (interval > 0) {
                        // The wait is worked out in seconds. Example: an interval of 60 saved 25 s
                        // ago gives delta 25 and a wait of 35. If it was saved 70 s ago, delta
                        // exceeds the interval and the result stays 0.
                        long delta = (System.currentTimeMillis() - ts) / 1000;
                        if (delta <= interval) {
                            timeShouldWait = interval - delta;
                        }
                    } else {
                        // A zero or negative stored interval is returned as is, not as a remaining
                        // time.
                        timeShouldWait = interval;
                    }
                }
            }
            DebugLog.debug(TAG, "GetInterval BindId: ", orderId, " | Interval: ",
                    timeShouldWait);
            return timeShouldWait;
        }

        /**
         * Returns "" when the order id is empty or has no record; otherwise returns the message
         * last stored for it.
         */
        public static String getResponseMsg(String orderId) {
            if (!TextUtils.isEmpty(orderId)) {
                IntervalRecord record = intervalRecords.get(orderId);
                if (record != null) {
                    return record.getResponseMsg();
                }
            }

            return "";
        }

        /**
         * An empty order id stores nothing. Only the first extra message is kept, and with none
         * the message is "".
         */
        public static void saveInterval(String orderId, long interval,
                                        String... responseMsgs) {
            DebugLog.debug(TAG, "SetNewInterval BindId: ", orderId, " | Interval: ",
                    interval);
            if (TextUtils.isEmpty(orderId)) {
                return;
            }
            IntervalRecord record = new IntervalRecord();
            record.setInterval(interval);
            // getInterval measures elapsed seconds from the timestamp taken here.
            record.setTimestamp(System.currentTimeMillis());
            record.setResponseMsg((responseMsgs != null && responseMsgs.length > 0) ? responseMsgs[0]
                        : "");
            intervalRecords.put(orderId, record);
        }

        /**
         * Only updates an existing record; for an order id with no saved interval, the message is
         * dropped.
         */
        public static void saveResponseMsg(String orderId, String errorMsg) {
            DebugLog.debug(TAG, "SetResponseMsg BindId: ", orderId, " | Msg: ",
                    errorMsg);
            if (!TextUtils.isEmpty(orderId)) {
                IntervalRecord record = intervalRecords.get(orderId);
                if (record != null) {
                    record.setResponseMsg(errorMsg);
                }
            }
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }

    /**
     * One resend window: the interval in seconds, the millisecond time it was saved, and the
     * message that goes with it.
     */
    private static class IntervalRecord {
        private String responseMsg;
        private long interval;
        private long timestamp;

        public long getInterval() {
            return interval;
        }

        public void setInterval(long interval) {
            this.interval = interval;
        }

        public void setResponseMsg(String responseMsg) {
            this.responseMsg = responseMsg;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public String getResponseMsg() {
            return responseMsg;
        }
    }
}
