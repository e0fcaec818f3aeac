package com.qihoo.gamecenter.sdk.common.stat;

/** Names of the SDK's own stat events. */
public class StatEvents {
    public static final String FLOAT_ICON_SHOW = "360sdk_float_icon_show";
}
