package com.qihoo.gamecenter.sdk.common.util;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Map;

/**
 * The result envelope {"error_code":code,"error_msg":msg,"content":content}. Content that is a JSON
 * object is kept as an object, any other content as a string; null content is left out.
 */
public class ResultBuilder {

    public static String buildResult(int code, String msg, String content) {
        JSONObject json = new JSONObject();
        try {
            json.put("error_code", code);
            json.put("error_msg", msg == null ? "" : msg);
            if (content != null) {
                Object value = content;
                String trimmed = content.trim();
                if (trimmed.startsWith("{")) {
                    try {
                        value = new JSONObject(trimmed);
                    } catch (Exception e) {
                        value = content;
                    }
                }
                json.put("content", value);
            }
        } catch (Exception e) {
            // put with a non-null key cannot fail
        }
        return json.toString();
    }

    public static String toJsonString(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }

    /**
     * "k1=v1&k2=v2", values URL-encoded.
     */
    public static String toQueryString(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (Exception e) {
                // UTF-8 is always there
            }
            sb.append(entry.getKey()).append('=').append(value);
        }
        return sb.toString();
    }
}
