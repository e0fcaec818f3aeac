package com.qihoo.gamecenter.sdk.login.plugin.utils;

import org.json.JSONObject;

public class ServerResult {
    public String raw;
    public String decoded;
    public JSONObject json;
    /** -1 until a reply is parsed, so a reply that cannot be read is not taken for success. */
    public int errno = -1;

    public String getErrorMessage() {
        if (json == null) {
            return decoded;
        }
        String msg = json.optString("errmsg", "");
        JSONObject content = json.optJSONObject("content");
        if (msg.length() == 0 && content != null) {
            msg = content.optString("errmsg", "");
        }
        return msg;
    }
}
