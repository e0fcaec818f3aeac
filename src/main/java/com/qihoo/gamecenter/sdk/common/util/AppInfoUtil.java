/*
 * Gathers the values requests carry. These are manifest meta-data read through meta(), device
 * hashes of the device id, the network type from ConnectivityManager, an ASCII user agent, and an
 * md5 signature over sorted parameters. Many getters are aliases: getImei and getCryptSeed give
 * getM1, getImsi and getM2Id give getM2, and getSignKey and getSignSecret give the app secret.
 * Nothing is cached, so each meta-data read asks the PackageManager again.
 */
package com.qihoo.gamecenter.sdk.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.core.util.HashUtils;
import com.qihoo.gamecenter.sdk.common.https.net.CryptoUtils;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;
import com.qihoo.request.crypto.DesUtil;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * App and device facts for requests. App key, id, secret and channel come from the manifest's
 * meta-data (sdk_app_key, sdk_app_id, sdk_app_secret, sdk_channel).
 */
public class AppInfoUtil {
    private static final String SDK_VERSION = "6.9.0";

    /**
     * Any failure (unknown package, no meta-data bundle, missing key) gives "" rather than null.
     * String.valueOf also turns a numeric meta-data value, which Android stores as a number, back
     * into text.
     */
    private static String meta(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            Object value = data == null ? null : data.get(key);
            return value == null ? "" : String.valueOf(value);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppKey(Context context) {
        return meta(context, "sdk_app_key");
    }

    public static String getAppId(Context context) {
        return meta(context, "sdk_app_id");
    }

    public static String getAppSecret(Context context) {
        return meta(context, "sdk_app_secret");
    }

    public static String getSignSecret(Context context) {
        return getAppSecret(context);
    }

    public static String getSignKey(Context context) {
        return getAppSecret(context);
    }

    public static String getChannel(Context context) {
        // A missing or empty channel becomes "default".
        String channel = meta(context, "sdk_channel");
        return TextUtils.isEmpty(channel) ? "default" : channel;
    }

    /** "" turns WeChat login off. */
    public static String getWeixinAppId(Context context) {
        return meta(context, "sdk_weixin_app_id");
    }

    public static boolean isReportEnabled(Context context) {
        // Only the exact text "true" enables reporting. A boolean meta-data value true also prints
        // as "true".
        return "true".equals(meta(context, "sdk_report_enabled"));
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /** The client key the user centre knows this app by: its app key. */
    public static String getCkey(Context context) {
        return getAppKey(context);
    }

    public static String getSrc(Context context) {
        // App id 12345 gives "sdk_12345". Without an id the result is "sdk_".
        return "sdk_" + getAppId(context);
    }

    public static String getM1(Context context) {
        // Depends on the device id alone, so it is the same for every app on the device.
        return HashUtils.md5(LoginModuleUtils.getDeviceId(context));
    }

    public static String getImei(Context context) {
        return getM1(context);
    }

    public static String getM2(Context context) {
        // Adds the build serial and the package name, so unlike m1 it differs between apps on one
        // device.
        return HashUtils.md5(LoginModuleUtils.getDeviceId(context) + Build.SERIAL + context.getPackageName());
    }

    public static String getImsi(Context context) {
        return getM2(context);
    }

    public static String getM2Id(Context context) {
        return getM2(context);
    }

    public static String getCryptSeed(Context context) {
        return getM1(context);
    }

    /**
     * 0 no network, 1 wifi, 2 mobile, 3 other.
     */
    public static int getNetType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A null active network counts as no network. Any exception, such as a missing
            // network-state permission, also counts as no network (0).
            if (info == null || !info.isConnected()) {
                return 0;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            }
            return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 3;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getNetworkTypeName(Context context) {
        int type = getNetType(context);
        // 0 gives "none", 1 "wifi", 2 "mobile" and 3 "other".
        return type == 1 ? "wifi" : type == 2 ? "mobile" : type == 0 ? "none" : "other";
    }

    public static int getNetworkType(Context context) {
        return getNetType(context);
    }

    /**
     * ASCII only, as HTTP headers need.
     */
    public static String getUserAgent(Context context) {
        String ua = "GameSDK/" + SDK_VERSION + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") "
                + context.getPackageName();
        // Drops every character outside 0x20–0x7E, so a model name with Chinese characters loses
        // only those characters.
        return ua.replaceAll("[^\\x20-\\x7e]", "");
    }

    public static String getDeviceInfo(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("os", Build.VERSION.RELEASE);
            json.put("m1", getM1(context));
            json.put("nt", getNetType(context));
            return json.toString();
        } catch (Exception e) {
            // An empty string, not partial JSON, when building fails.
            return "";
        }
    }

    /**
     * Sorted "k=v" pairs of the non-empty values (URL-encoded) plus "&sign=": the md5 of the same
     * pairs unencoded, followed by the secret. The sign is also put into the given map.
     */
    public static String buildSignedQuery(Map params, String secret) {
        StringBuilder plain = new StringBuilder();
        StringBuilder query = new StringBuilder();
        // The TreeMap fixes the key order. For example, {b="x y", a="1", c=""} with secret S skips
        // c, signs md5("a=1&b=x y&S"), and returns "a=1&b=x+y&sign=…", since URLEncoder writes a
        // space as "+".
        for (Object o : new TreeMap<Object, Object>(params).entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // Skipping an existing "sign" means re-signing an already signed map gives the same
            // sign.
            if (entry.getValue() == null || "".equals(entry.getValue()) || "sign".equals(entry.getKey())) {
                continue;
            }
            String value = String.valueOf(entry.getValue());
            plain.append(entry.getKey()).append('=').append(value).append('&');
            try {
                query.append(entry.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8")).append('&');
            } catch (Exception e) {
                // UTF-8 is always supported, so this unencoded fallback is not reached in
                // practice.
                query.append(entry.getKey()).append('=').append(value).append('&');
            }
        }
        // plain ends with '&' whenever a pair was added, so the secret follows that '&'. With no
        // pairs the sign is md5(secret).
        String sign = HashUtils.md5(plain.toString() + secret);
        // Writes into the caller's map, so an unmodifiable map throws here.
        params.put("sign", sign);
        return query.append("sign=").append(sign).toString();
    }

    public static String signParams(Map params, String secret) {
        return buildSignedQuery(params, secret);
    }

    public static String generateKey() {
        return DesUtil.randomKey();
    }

    public static String generateRandomKey() {
        return DesUtil.randomKey();
    }

    public static String encrypt(String plain, String key) {
        return CryptoUtils.encrypt(plain, key);
    }

    public static String decrypt(String cipher, String key) {
        return CryptoUtils.decrypt(cipher, key);
    }

    /**
     * 0 for text that is not a number.
     */
    public static double parseNumber(String text) {
        try {
            // Surrounding spaces are allowed: " 3.5 " gives 3.5. Null text throws inside the try
            // and also gives 0.
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String formatText(String text) {
        return text == null ? "" : text.trim();
    }

    public static int toPixels(Context context, float dip) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3 dip at
        // density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void setImmersiveMode(boolean enabled, Activity activity) {
        if (activity == null) {
            return;
        }
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        View decor = activity.getWindow().getDecorView();
        int current = decor.getSystemUiVisibility();
        // Enabling ORs the three flags into the current ones. Disabling clears only those three
        // and leaves other flags as they were.
        decor.setSystemUiVisibility(enabled ? current | flags : current & ~flags);
    }
}
