/*
 * Builds GET URLs for the user-centre endpoint. The app id always comes first as "from", then
 * every parameter in key order. Keys and values are encoded with Uri.encode, so the result can go
 * straight to a GET.
 */
package com.qihoo.gamecenter.sdk.common.http;

import android.content.Context;
import android.net.Uri;

import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;

import java.util.Map;
import java.util.TreeMap;

/** Builds user-centre request URLs: the base URL, the sorted parameters and the calling app. */
public class UrlBuilder {
    private static final String USER_CENTER_URL = "https://login.gamecenter.example/intf.php";

    /**
     * The TreeMap sorts the keys, so the URL does not depend on the map's order. For example,
     * {username="a b", method="X"} with app id "7" gives
     * "...intf.php?from=7&method=X&username=a%20b". A null value becomes an empty value, not
     * "null". A null key or keys that cannot be compared make the TreeMap throw.
     */
    public static String build(Map params, String appId) {
        StringBuilder url = new StringBuilder(USER_CENTER_URL).append("?from=").append(Uri.encode(appId));
        for (Object entry : new TreeMap(params).entrySet()) {
            Map.Entry pair = (Map.Entry) entry;
            Object value = pair.getValue();
            url.append('&').append(Uri.encode(String.valueOf(pair.getKey())))
                    .append('=').append(value == null ? "" : Uri.encode(String.valueOf(value)));
        }
        return url.toString();
    }

    public static String build(Map params, int appId) {
        return build(params, String.valueOf(appId));
    }

    /**
     * Gives "sdk_" followed by the manifest app id.
     */
    public static String getSrc(Context context) {
        return AppInfoUtil.getSrc(context);
    }
}
