/*
 * Keeps a name-to-switch map filled from the server's feature list: update throttles the request
 * and starts a background fetch that replaces the map, and isEnabled reads the map from any
 * thread.
 */
package com.qihoo.gamecenter.sdk.support.feature;

import android.content.Context;

import com.qihoo.gamecenter.sdk.support.utils.FeedClient;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The feature switches the server sends for this app. An update that is not forced is skipped
 * while the last one is younger than ten minutes.
 */
public class FeatureManager {

    static final String FEATURE_URL = "https://support.vendor.example/feature/list";
    private static final long MIN_UPDATE_INTERVAL = 10 * 60 * 1000;
    private static FeatureManager instance;

    private final Map<String, Boolean> features = new ConcurrentHashMap<String, Boolean>();
    /**
     * 0 means no update yet, so the first non-forced call always goes through.
     */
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
        // E.g. a non-forced call 5 minutes after the last update is skipped, and one 10 or more
        // minutes after it goes ahead.
        if (!force && lastUpdate != 0 && now - lastUpdate < MIN_UPDATE_INTERVAL) {
            return;
        }
        // Set before the fetch, so a fetch that fails still counts toward the ten-minute wait.
        lastUpdate = now;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer = FeedClient.get(FEATURE_URL, false);
                try {
                    // A null or malformed answer throws here and ends in the catch.
                    JSONObject json = new JSONObject(answer);
                    if (json.optInt("errno", -1) != 0) {
                        return;
                    }
                    JSONObject list = json.getJSONObject("data").getJSONObject("features");
                    // The map is cleared only after errno 0 and the features object are found;
                    // until the last put, isEnabled answers false for names not yet put back.
                    features.clear();
                    Iterator<String> names = list.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        features.put(name, list.optBoolean(name));
                    }
                } catch (Exception e) {
                    // no answer or not a feature list: the switches stay as they were
                }
            }
        }).start();
    }

    /**
     * A missing name or a value that is not true reads as off.
     */
    public boolean isEnabled(String name) {
        Boolean on = features.get(name);
        return on != null && on;
    }
}
