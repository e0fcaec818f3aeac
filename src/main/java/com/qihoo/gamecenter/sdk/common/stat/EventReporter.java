/*
 * Every overload and alias ends in report(Context, String, Map), which writes one info-level line
 * through DebugLog. The context is passed along but never read. The pay-step and request-error
 * overloads first put their arguments into a string map. Each alias has the same effect as the
 * method it calls.
 */
package com.qihoo.gamecenter.sdk.common.stat;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's one event and stat reporter. There is no stats server here: events go to the log
 * under the tag "SdkEvent".
 */
public class EventReporter {
    static final String TAG = "SdkEvent";

    public static void report(Context context, String event) {
        report(context, event, (Map<String, String>) null);
    }

    public static void report(Context context, String event, Map<String, String> params) {
        // DebugLog joins the parts with no separator, so the line is the event name, a space, and
        // the map's toString, for example "login {errmsg=x}". With null params the name stands
        // alone.
        DebugLog.info(TAG, event, params == null ? "" : " " + params);
    }

    public static void reportEvent(Context context, String event) {
        report(context, event);
    }

    public static void reportEvent(Context context, String event, Map<String, String> params) {
        report(context, event, params);
    }

    public static void reportEventWithParams(Context context, String event, Map<String, String> params) {
        report(context, event, params);
    }

    public static void onEvent(Context context, String event) {
        report(context, event);
    }

    public static void onEvent(Context context, String event, Map<String, String> params) {
        report(context, event, params);
    }

    public static Map<String, String> buildParam(String key, String value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        return params;
    }

    public static Map<String, String> toExtra(String errMsg) {
        return buildParam("errmsg", errMsg);
    }

    /**
     * Gives the same single-entry "errmsg" map as toExtra.
     */
    public static Map<String, String> wrapErrorMessage(String errMsg) {
        return buildParam("errmsg", errMsg);
    }

    /** A step of a pay flow: its start, or its end with the outcome and the reason. */
    public static void report(Context context, boolean pay, String step, boolean end, boolean success, String reason) {
        // "success" is added only when end is true, so a start line carries just "pay" and, if
        // given, "reason". For example, pay=true, step "order", end=false and reason null log
        // "order {pay=true}".
        Map<String, String> params = new HashMap<String, String>();
        params.put("pay", String.valueOf(pay));
        if (end) {
            params.put("success", String.valueOf(success));
        }
        if (reason != null) {
            params.put("reason", reason);
        }
        report(context, step, params);
    }

    public static void track(Context context, boolean pay, String step, boolean end, boolean success, String reason) {
        report(context, pay, step, end, success, reason);
    }

    public static void recordStat(Context context, boolean pay, String step, boolean end, boolean success, String reason) {
        report(context, pay, step, end, success, reason);
    }

    /** A failed request. */
    public static void report(Context context, String errno, String url, String errMsg, boolean fatal) {
        // Always logged under the event name "request_error". A null url or errMsg is stored as a
        // null value and prints as "null".
        Map<String, String> params = buildParam("errno", errno);
        params.put("url", url);
        params.put("errmsg", errMsg);
        params.put("fatal", String.valueOf(fatal));
        report(context, "request_error", params);
    }
}
