/*
 * Holds the lazily created shared poller of the ranking feed, fetched every 300000 ms (five
 * minutes).
 */
package com.qihoo.gamecenter.sdk.support.competitionbulletin;

public class RankingPoller extends Poller {

    private static RankingPoller instance;

    private RankingPoller() {
        super("https://support.vendor.example/feed/ranking", 5 * 60 * 1000);
    }

    public static synchronized RankingPoller getInstance() {
        if (instance == null) {
            instance = new RankingPoller();
        }
        return instance;
    }
}
