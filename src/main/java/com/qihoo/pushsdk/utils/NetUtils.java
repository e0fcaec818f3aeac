/*
 * Network checks for the push SDK. Connectivity and Wi-Fi come from AppInfoUtil's net type, where
 * 0 means no network and 1 means Wi-Fi; the class also reads the current SSID and checks IPv4
 * format.
 */
package com.qihoo.pushsdk.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;

import java.util.regex.Pattern;

public class NetUtils {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    public static boolean networkIsConnected(Context context) {
        return AppInfoUtil.getNetType(context) != 0;
    }

    public static boolean isWiFi(Context context) {
        return AppInfoUtil.getNetType(context) == 1;
    }

    /** "wifi", "mobile" or "other"; "" with no network. */
    public static String getNetworkType(Context context) {
        return networkIsConnected(context) ? AppInfoUtil.getNetworkTypeName(context) : "";
    }

    public static String getSSID(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // A missing SSID, or the unknown-SSID marker, gives the empty string.
        if (ssid == null || "<unknown ssid>".equals(ssid)) {
            return "";
        }
        // Android quotes UTF-8 names, so "\"Home\"" becomes Home; the length check keeps a lone
        // quote from failing in substring.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static boolean validate(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }
}
