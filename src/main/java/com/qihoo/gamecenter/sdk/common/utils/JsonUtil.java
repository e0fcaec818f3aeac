package com.qihoo.gamecenter.sdk.common.utils;

import org.json.JSONObject;

public class JsonUtil {
    /** The key's value as text; "" when the object is null or has no such key. */
    public static String getString(JSONObject json, String key) {
        return json == null ? "" : json.optString(key, "");
    }
}
