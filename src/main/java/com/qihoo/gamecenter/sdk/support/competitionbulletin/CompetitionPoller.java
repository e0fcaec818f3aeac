/*
 * Holds the lazily created shared poller of the competition feed, fetched every 300000 ms; the
 * synchronized getInstance makes one instance.
 */
package com.qihoo.gamecenter.sdk.support.competitionbulletin;

public class CompetitionPoller extends Poller {

    private static CompetitionPoller instance;

    private CompetitionPoller() {
        super("https://support.vendor.example/feed/competition", 5 * 60 * 1000);
    }

    public static synchronized CompetitionPoller getInstance() {
        if (instance == null) {
            instance = new CompetitionPoller();
        }
        return instance;
    }
}
