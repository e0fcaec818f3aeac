package com.qihoo.gamecenter.sdk.support.feature;

import android.content.Context;

import com.qihoo.gamecenter.sdk.support.utils.FeedClient;

/**
 * Asks the server for the feature switches of this app. An update that is not forced is skipped
 * while the last one is younger than ten minutes.
 */
public class FeatureManager {

    static final String FEATURE_URL = "https://support.vendor.example/feature/list";
    private static final long MIN_UPDATE_INTERVAL = 10 * 60 * 1000;
    private static FeatureManager instance;

    private long lastUpdate;

    private FeatureManager() {
    }

    public static synchronized FeatureManager getInstance(Context context) {
        if (instance == null) {
            instance = new FeatureManager();
        }
        return instance;
    }

    public synchronized void update(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && lastUpdate != 0 && now - lastUpdate < MIN_UPDATE_INTERVAL) {
            return;
        }
        lastUpdate = now;
        new Thread(new Runnable() {
            @Override
            public void run() {
                FeedClient.get(FEATURE_URL, false);
            }
        }).start();
    }
}
