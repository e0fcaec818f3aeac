/*
 * Drives each feed poller: startPolling posts a tick to the main looper, each tick starts a
 * background fetch unless paused and then reposts itself, and stop ends the chain.
 */
package com.qihoo.gamecenter.sdk.support.competitionbulletin;

import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.support.utils.FeedClient;

/**
 * One feed fetched from the server every interval while it runs; the last answer is kept. A paused
 * poller keeps its schedule but fetches nothing.
 */
public class Poller {

    private final String feedUrl;
    private final long intervalMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * These are volatile because the tick and the fetch threads read them while callers on other
     * threads set them.
     */
    private volatile boolean running;
    private volatile boolean paused;
    private volatile String lastAnswer;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (!paused) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed fetch (null) keeps the previous answer; a fetch already under
                        // way when stop is called can still store its answer.
                        String answer = FeedClient.get(feedUrl, false);
                        if (answer != null) {
                            lastAnswer = answer;
                        }
                    }
                }).start();
            }
            // The tick is rescheduled even while paused, so unpausing takes effect at the next
            // tick without a new start.
            handler.postDelayed(this, intervalMs);
        }
    };

    Poller(String feedUrl, long intervalMs) {
        this.feedUrl = feedUrl;
        this.intervalMs = intervalMs;
    }

    public void startPolling(boolean immediate) {
        // Dropping a pending tick first keeps repeated starts from running two chains;
        // startPolling(false) first fetches after intervalMs, e.g. 300000 ms.
        handler.removeCallbacks(tick);
        running = true;
        handler.postDelayed(tick, immediate ? 0 : intervalMs);
    }

    public void start() {
        startPolling(true);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public String getLastAnswer() {
        return lastAnswer;
    }
}
