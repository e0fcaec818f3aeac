/*
 * Holds the lazily created shared poller of the bulletin read-status feed, fetched every 300000
 * ms; BulletinManager unpauses it on each start.
 */
package com.qihoo.gamecenter.sdk.support.competitionbulletin;

public class BulletinStatusPoller extends Poller {

    private static BulletinStatusPoller instance;

    private BulletinStatusPoller() {
        super("https://support.vendor.example/feed/bulletinstatus", 5 * 60 * 1000);
    }

    public static synchronized BulletinStatusPoller getInstance() {
        if (instance == null) {
            instance = new BulletinStatusPoller();
        }
        return instance;
    }
}
