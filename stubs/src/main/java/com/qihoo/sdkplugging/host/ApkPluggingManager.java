// Stand-in for the vendor's APK plug-in host: no plug-in is installed here.
package com.qihoo.sdkplugging.host;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.ArrayList;

/**
 * With no plug-in nothing "works", the version is 0 and commands go nowhere. The real-name
 * policy (0 none, 1 first time, 2 every time, 3 not skippable) is the plug-in's cloud config;
 * without one it is 0 unless set.
 */
public class ApkPluggingManager {
    private static final ApkPluggingManager instance = new ApkPluggingManager();
    private int paySMZcode;

    public static ApkPluggingManager getInstance() {
        return instance;
    }

    public static boolean apkPluginIsWork() {
        return false;
    }

    public static void openShiMingZhiUi(Intent intent) {
    }

    public boolean isPluginCanWork() {
        return false;
    }

    public int getMainPluginV() {
        return 0;
    }

    public boolean isDoRealNameWithPlugin() {
        return false;
    }

    public int getPaySMZcode() {
        return paySMZcode;
    }

    public void setPaySMZcode(int code) {
        paySMZcode = code;
    }

    public void doPluggingCommand(int type, int module, int command, ArrayList<Object> args) {
    }

    public void doPluginCommandFormHostToCurPlugin(int command, String data) {
    }

    /** What the plug-ins were last told of the login; null before any word. */
    public Boolean toldLoggedIn;

    public void notifyAllWorkPluginLoginStatusChange(boolean loggedIn) {
        toldLoggedIn = loggedIn;
    }

    public void startPluginFullScreenWebview(Intent intent, Activity activity, IDispatcherCallback callback) {
    }
}
