package com.qihoo.gamecenter.sdk.login.plugin;

public class ResourceStrings {
    public enum Key {
        network_not_connected("网络未连接，请检查网络设置");

        private final String text;

        Key(String text) {
            this.text = text;
        }
    }

    public static String get(Key key) {
        return key.text;
    }
}
