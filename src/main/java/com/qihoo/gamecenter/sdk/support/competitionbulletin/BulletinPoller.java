/*
 * Holds the lazily created shared poller of the latest-bulletin feed, fetched every 300000 ms
 * (five minutes).
 */
package com.qihoo.gamecenter.sdk.support.competitionbulletin;

public class BulletinPoller extends Poller {

    private static BulletinPoller instance;

    private BulletinPoller() {
        super("https://support.vendor.example/feed/bulletin", 5 * 60 * 1000);
    }

    public static synchronized BulletinPoller getInstance() {
        if (instance == null) {
            instance = new BulletinPoller();
        }
        return instance;
    }
}
