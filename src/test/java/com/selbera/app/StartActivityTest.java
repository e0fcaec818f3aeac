/*
 * Covers the application's setup and the start screen's path from the permission request through a
 * splash ad to the game. The ad tests adjust Sdk's fill flag and load time, and fill puts the
 * defaults back after each test. Every ad test ends in assertGameOpenedOnce, which runs ten
 * seconds of looper time and checks that exactly one further intent, for UnityPlayerActivity, was
 * started.
 */
package com.selbera.app;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zentero.qcoinpay.QcoinTestSupport.click;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import com.fennevan.sdk.Sdk;
import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.jni.QHSdkJNI;
import com.selbera.qctf.qihoo.R;
import com.umeng.commonsdk.UMConfigure;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @After
    public void fill() {
        // The settings live on the Sdk.get() instance, so they would carry over into later tests.
        Sdk.get().setFill(true);
        Sdk.get().setLoadTime(Sdk.LOAD_MS);
    }

    @Test
    public void setupRunsOnlyInTheMainProcessAndKeysTheCookies() {
        // Application setup has already run at startup, so the channel is set and the other SDK
        // reports how it was started.
        assertEquals("qihoo", UMConfigure.channel);
        assertNotNull(android.deamon.sdk.Sdk.startedWith());

        GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
        CurrentUser.saveCookie(new String[] {"Q=a", "T=b"});
        // The key is "v7" plus the first six characters of the crypt seed; the saved cookies
        // decrypt with it to the joined "Q=a;T=b;".
        String key = "v7" + AppInfoUtil.getCryptSeed(app).substring(0, 6);
        assertEquals("Q=a;T=b;", AppInfoUtil.decrypt(QHSdkJNI.getData_So(), key));
        assertEquals("Q=a;T=b;", CurrentUser.getCookie());

        // Only a process named with the :push suffix is listed for this pid, so onCreate sees a
        // non-main process and skips setup, leaving the channel null.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                "com.selbera.qctf.qihoo:push", android.os.Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(other));
        UMConfigure.channel = null;
        app.onCreate();
        assertNull(UMConfigure.channel);
    }

    @Test
    public void splashShowsAfterRefusalThenGameOpensOnce() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        assertEquals(1024, request.requestCode);
        assertEquals(3, request.requestedPermissions.length);
        shadowOf(start).getNextStartedActivity(); // the system's permission screen

        // All three permissions are refused, yet the flow goes on: after the load time plus 10 ms
        // the splash ad fills sp_layout and the game is not yet started.
        start.onRequestPermissionsResult(1024, request.requestedPermissions, new int[] {-1, -1, -1});
        ShadowLooper.idleMainLooper(Sdk.LOAD_MS + 10, MILLISECONDS);
        FrameLayout spLayout = start.findViewById(R.id.sp_layout);
        assertTrue(spLayout.getChildCount() > 0);
        assertNull(shadowOf(start).peekNextStartedActivity());

        // Once the splash time passes, the game opens.
        ShadowLooper.idleMainLooper(Sdk.SPLASH_MS, MILLISECONDS);
        assertGameOpenedOnce(start);
    }

    @Test
    public void gameOpensOnceWhenTheAdFails() {
        // With no fill the ad fails and the game opens without a splash.
        Sdk.get().setFill(false);
        assertGameOpenedOnce(granted());
    }

    @Test
    public void gameOpensOnceWhenTheAdIsSkipped() {
        StartActivity start = granted();
        ShadowLooper.idleMainLooper(Sdk.LOAD_MS + 10, MILLISECONDS);
        // click finds the splash's skip control by its text.
        click(start, "skip");
        assertGameOpenedOnce(start);
    }

    @Test
    public void gameOpensOnceWhenTheAdFailsAfterTheWait() {
        Sdk.get().setFill(false);
        // An 8000 ms load that ends with no fill still opens the game once.
        Sdk.get().setLoadTime(8000);
        assertGameOpenedOnce(granted());
    }

    @Test
    public void gameOpensOnceWhenTheAdIsLate() {
        Sdk.get().setLoadTime(8000);
        StartActivity start = granted();
        // With an 8000 ms load, the start screen is already finishing by 3500 ms. When the ad
        // arrives later nothing is added to sp_layout and no second game opens.
        ShadowLooper.idleMainLooper(3500, MILLISECONDS);
        assertTrue(start.isFinishing());
        assertGameOpenedOnce(start);
        assertEquals(0, ((FrameLayout) start.findViewById(R.id.sp_layout)).getChildCount());
    }

    private static StartActivity granted() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Drops the permission screen's intent so only the game's intent is left to check.
        shadowOf(start).getNextStartedActivity();
        // The names are null entries; the three 0 codes are grants.
        start.onRequestPermissionsResult(1024, new String[3], new int[] {0, 0, 0});
        return start;
    }

    private static void assertGameOpenedOnce(StartActivity start) {
        // Ten seconds of looper time outlasts the longest load used here, 8000 ms.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(start.isFinishing());
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        // A second started intent would mean the game opened twice.
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
