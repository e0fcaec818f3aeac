/*
 * Robolectric tests of SplashActivity, which shows a splash ad for type "s" or an interstitial ad
 * for type "i". It keeps a last-show time and a daily show count for each kind in ShellPrefs. Each
 * test seeds those prefs, opens the activity, and advances the main looper to check the count and
 * when the activity finishes.
 */
package com.fennevan.app;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.FrameLayout;

import com.fennevan.sdk.Sdk;
import com.selbera.qctf.qihoo.R;
import com.umeng.sdk.impl.BaseApplication;
import com.umeng.sdk.impl.ShellPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * One day in milliseconds. Subtracting 2 * DAY moves the last show time onto an earlier day.
     */
    static final long DAY = 24 * 3600 * 1000L;

    /**
     * Ads are initialised on the application before each test, so the activity has ads to load.
     */
    @Before
    public void startAds() {
        ((BaseApplication) RuntimeEnvironment.getApplication()).initAds();
    }

    private SplashActivity open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("type", type);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Advancing the main looper 10ms past Sdk.LOAD_MS lets the ad load finish before the
        // caller's assertions run.
        ShadowLooper.idleMainLooper(Sdk.LOAD_MS + 10, MILLISECONDS);
        return activity;
    }

    @Test
    public void splashShowsInContainerCountsTheDayAndCloses() {
        // A last show time of now means the same day, so showing the splash raises the seeded
        // count of 4 to 5.
        ShellPrefs.put("sp_st_last_show_time", System.currentTimeMillis());
        ShellPrefs.put("sp_st_day_max_count", 4);
        SplashActivity activity = open("s");
        FrameLayout container = activity.findViewById(R.id.container);
        assertTrue(container.getChildCount() > 0);
        assertEquals(5, ShellPrefs.get("sp_st_day_max_count", 0));

        // Once SPLASH_MS has passed, the activity finishes and removes the ad from its container.
        ShadowLooper.idleMainLooper(Sdk.SPLASH_MS, MILLISECONDS);
        assertTrue(activity.isFinishing());
        assertEquals(0, container.getChildCount());

        // A last show two days earlier resets the daily count, so this show records 1.
        ShellPrefs.put("sp_st_last_show_time", System.currentTimeMillis() - 2 * DAY);
        open("s");
        assertEquals(1, ShellPrefs.get("sp_st_day_max_count", 0));
    }

    @Test
    public void interstitialShowsCountsAndClosesWithTheAd() {
        // The interstitial uses its own pref keys. A stale last show time resets the seeded count
        // of 7 to 1.
        ShellPrefs.put("sp_gt_last_show_time", System.currentTimeMillis() - 2 * DAY);
        ShellPrefs.put("sp_gt_day_max_count", 7);
        SplashActivity activity = open("i");
        assertEquals(1, ShellPrefs.get("sp_gt_day_max_count", 0));
        // Unlike the splash, the interstitial keeps the activity open until INTERSTITIAL_MS has
        // passed.
        assertFalse(activity.isFinishing());

        ShadowLooper.idleMainLooper(Sdk.INTERSTITIAL_MS, MILLISECONDS);
        assertTrue(activity.isFinishing());
    }
}
