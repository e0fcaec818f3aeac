package com.fennevan.app;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.FrameLayout;

import com.fennevan.sdk.Sdk;
import com.selbera.qctf.qihoo.R;
import com.umeng.sdk.impl.b_2;
import com.umeng.sdk.impl.u;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    static final long DAY = 24 * 3600 * 1000L;

    @Before
    public void startAds() {
        ((b_2) RuntimeEnvironment.getApplication()).wY();
    }

    private SplashActivity open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("type", type);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(Sdk.LOAD_MS + 10, MILLISECONDS);
        return activity;
    }

    @Test
    public void splashShowsInContainerCountsTheDayAndCloses() {
        u.n("sp_st_last_show_time", System.currentTimeMillis());
        u.n("sp_st_day_max_count", 4);
        SplashActivity activity = open("s");
        FrameLayout container = activity.findViewById(R.id.container);
        assertTrue(container.getChildCount() > 0);
        assertEquals(5, u.o("sp_st_day_max_count", 0));

        ShadowLooper.idleMainLooper(Sdk.SPLASH_MS, MILLISECONDS);
        assertTrue(activity.isFinishing());
        assertEquals(0, container.getChildCount());

        u.n("sp_st_last_show_time", System.currentTimeMillis() - 2 * DAY);
        open("s");
        assertEquals(1, u.o("sp_st_day_max_count", 0));
    }

    @Test
    public void interstitialShowsCountsAndClosesWithTheAd() {
        u.n("sp_gt_last_show_time", System.currentTimeMillis() - 2 * DAY);
        u.n("sp_gt_day_max_count", 7);
        SplashActivity activity = open("i");
        assertEquals(1, u.o("sp_gt_day_max_count", 0));
        assertFalse(activity.isFinishing());

        ShadowLooper.idleMainLooper(Sdk.INTERSTITIAL_MS, MILLISECONDS);
        assertTrue(activity.isFinishing());
    }
}
