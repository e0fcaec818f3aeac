/*
 * Holds the lazily created shared poller of the bulletin list feed, fetched every 5 * 60 * 1000 =
 * 300000 ms, which is five minutes.
 */
package com.qihoo.gamecenter.sdk.support.competitionbulletin;

public class BulletinListPoller extends Poller {

    private static BulletinListPoller instance;

    private BulletinListPoller() {
        super("https://support.vendor.example/feed/bulletinlist", 5 * 60 * 1000);
    }

    public static synchronized BulletinListPoller getInstance() {
        if (instance == null) {
            instance = new BulletinListPoller();
        }
        return instance;
    }
}
