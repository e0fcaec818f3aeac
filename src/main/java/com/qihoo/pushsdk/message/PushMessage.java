/*
 * A push message's int type and its string values, read by key.
 */
package com.qihoo.pushsdk.message;

import java.util.HashMap;
import java.util.Map;

public class PushMessage {

    private final int type;

    private final Map<String, String> values;

    public PushMessage(int type, Map<String, String> values) {
        this.type = type;
        // A null map becomes an empty one, so getValue returns null for any key instead of
        // throwing.
        this.values = values == null ? new HashMap<String, String>() : values;
    }

    public int getType() {
        return type;
    }

    public String getValue(String key) {
        return values.get(key);
    }
}
