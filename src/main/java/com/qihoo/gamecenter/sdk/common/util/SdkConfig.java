package com.qihoo.gamecenter.sdk.common.util;

public class SdkConfig {

    public static boolean DEBUG = false;

    // the timing statistics switch, read under both names
    public static boolean statEnabled = true;

    public static boolean STAT_ENABLED = true;
}
