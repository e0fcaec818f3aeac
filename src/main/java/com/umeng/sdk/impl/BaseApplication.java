package com.umeng.sdk.impl;

import android.app.Application;

import com.fennevan.sdk.Sdk;

import java.util.Map;

/**
 * The app's base: keeps the application for the helpers here and the app config for the ad layer,
 * which it starts once the permissions are answered.
 */
public class BaseApplication extends Application {
    static BaseApplication app;
    private Map<String, Object> config;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    /** Keeps the app config. */
    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    /** After the permission answer: starts the ad layer with the config. */
    public void initAds() {
        ShellLog.d("ads init");
        Sdk.get().init(this, config);
    }
}
