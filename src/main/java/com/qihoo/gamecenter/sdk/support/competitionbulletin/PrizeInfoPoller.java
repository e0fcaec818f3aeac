/*
 * Holds the lazily created shared poller of the prize information feed, fetched every 300000 ms
 * (five minutes).
 */
package com.qihoo.gamecenter.sdk.support.competitionbulletin;

public class PrizeInfoPoller extends Poller {

    private static PrizeInfoPoller instance;

    private PrizeInfoPoller() {
        super("https://support.vendor.example/feed/prize", 5 * 60 * 1000);
    }

    public static synchronized PrizeInfoPoller getInstance() {
        if (instance == null) {
            instance = new PrizeInfoPoller();
        }
        return instance;
    }
}
