/*
 * Lazily created singleton that gives fixed dispatch limits, a config lifetime and a retry count,
 * and holds a user id.
 */
package com.qihoo.pushsdk.dispatch;

public class SettingsProvider {

    /**
     * 60 × 60 × 1000 = 3,600,000 milliseconds, which is one hour.
     */
    private static final long CONFIG_EXPIRE_TIME = 60 * 60 * 1000L;

    private static final int MAX_RETRY_COUNT = 3;

    private static SettingsProvider instance;

    private String userId;

    public static synchronized SettingsProvider getInstance() {
        if (instance == null) {
            instance = new SettingsProvider();
        }
        return instance;
    }

    public long getConfigExpireTime() {
        return CONFIG_EXPIRE_TIME;
    }

    public int getMaxRetryCount() {
        return MAX_RETRY_COUNT;
    }

    public String getUserId() {
        return userId;
    }
}
