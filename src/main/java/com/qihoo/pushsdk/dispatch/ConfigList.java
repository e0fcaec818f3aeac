/*
 * Holds the dispatched IP configs for one network key, together with a retry count and the
 * elapsed-realtime moment of the last successful update. isExpired compares that moment with the
 * expiry time from SettingsProvider and empties the list once it has passed.
 */
package com.qihoo.pushsdk.dispatch;

import android.os.SystemClock;

import com.qihoo.pushsdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class ConfigList {

    private final static String TAG = "";

    /**
     * Public and replaceable through setConfigs, so it may be null; isEmpty treats null the same
     * as an empty list.
     */
    public List<IpConfig> configs;

    private int retryCount = 0;

    private long lastUpdateTime = 0;

    public ConfigList() {
        super();
        configs = new ArrayList<IpConfig>();
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public synchronized void setConfigs(List<IpConfig> configs) {
        this.configs = configs;
    }

    public synchronized boolean isEmpty() {
        if (configs == null || configs.isEmpty()) {
            return true;
        }
        return false;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * A true result also clears configs, so a following isEmpty returns true. Because
     * lastUpdateTime starts at 0 and is compared with time since boot, a list that was never
     * updated counts as expired once uptime exceeds the expire time.
     */
    public boolean isExpired() {
        boolean ret = false;
        long now = SystemClock.elapsedRealtime();
        if (now - lastUpdateTime > SettingsProvider.getInstance().getConfigExpireTime()) {
            ret = true;
            LogUtils.d(TAG, "isExpires is true,and clear the pushConfig list");
            this.configs.clear();
        }
        return ret;
    }

}
