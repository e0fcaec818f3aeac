/*
 * Starts and stops the latest-bulletin, bulletin-list and bulletin-status pollers as one group
 * through their shared instances; the reason passed to startPolling only goes into the debug
 * trace.
 */
package com.qihoo.gamecenter.sdk.support.competitionbulletin;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;

/** Runs the three bulletin feeds together: the latest bulletin, the list and the read status. */
public class BulletinManager {

    private static BulletinManager instance;

    public static synchronized BulletinManager getInstance() {
        if (instance == null) {
            instance = new BulletinManager();
        }
        return instance;
    }

    public void startPolling(boolean immediate, String reason) {
        DebugLog.debug("BulletinManager", "start polling: ", reason);
        BulletinPoller.getInstance().startPolling(immediate);
        BulletinListPoller.getInstance().startPolling(immediate);
        // Clears any pause first, so the status poller fetches from its first tick; stop leaves
        // the pause flag as it is.
        BulletinStatusPoller.getInstance().setPaused(false);
        BulletinStatusPoller.getInstance().startPolling(immediate);
    }

    public void stop() {
        BulletinPoller.getInstance().stop();
        BulletinListPoller.getInstance().stop();
        BulletinStatusPoller.getInstance().stop();
    }
}
