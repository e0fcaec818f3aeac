/*
 * Holds the lazily created shared poller of the match information feed, fetched every 300000 ms
 * (five minutes).
 */
package com.qihoo.gamecenter.sdk.support.competitionbulletin;

public class MatchInfoPoller extends Poller {

    private static MatchInfoPoller instance;

    private MatchInfoPoller() {
        super("https://support.vendor.example/feed/match", 5 * 60 * 1000);
    }

    public static synchronized MatchInfoPoller getInstance() {
        if (instance == null) {
            instance = new MatchInfoPoller();
        }
        return instance;
    }
}
