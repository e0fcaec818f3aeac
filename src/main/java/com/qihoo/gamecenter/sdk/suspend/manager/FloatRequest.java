package com.qihoo.gamecenter.sdk.suspend.manager;

/** One request for the floating icon's menu: the game's package and the request's time id. */
public class FloatRequest {
    private String packageName;
    private String timestamp;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
