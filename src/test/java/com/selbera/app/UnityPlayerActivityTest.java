/*
 * Builds UnityPlayerActivity under Robolectric and checks that it places view B inside the
 * UnityPlayer it holds, anchored by gravity 81 (Gravity.BOTTOM 0x50 | CENTER_HORIZONTAL 0x01). It
 * then checks that lifecycle, key, touch and trim-memory calls reach the player and the analytics
 * agent in order. The player records calls in its own list, while UMGameAgent and UnityPlayer
 * messages go into static lists.
 */
package com.selbera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.umeng.analytics.game.UMGameAgent;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    @Test
    public void hostsThePlayerAndForwardsToIt() {
        // These lists are static and live for the whole JVM, so entries from other tests would
        // shift the positions that the assertions below expect.
        UMGameAgent.calls.clear();
        UnityPlayer.messages.clear();
        // setup() drives create, start and resume, which is why exactly "start", "resume" and
        // "init", "onResume" are expected before any input.
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        UnityPlayer player = activity.mUnityPlayer;
        assertSame(player, activity.getViewB().getParent());
        assertEquals(81, ((FrameLayout.LayoutParams) activity.getViewB().getLayoutParams()).gravity);
        assertEquals(Arrays.asList("start", "resume"), player.calls);
        assertEquals(Arrays.asList("init", "onResume"), UMGameAgent.calls);

        // Back is consumed on both down and up and is turned into one Unity message instead of
        // finishing the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(Arrays.asList("BackController.TryBackToMain()"), UnityPlayer.messages);
        assertFalse(activity.isFinishing());

        // KEYCODE_A is 29 and ACTION_DOWN is 0, which gives the entries "key 29" and "motion 0"
        // below.
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        controller.pause().stop().destroy();
        // Only one "lowMemory" sits before "pause", so only one of the two trim levels above may
        // be forwarded to the player.
        assertEquals(Arrays.asList("start", "resume", "key 29", "motion 0", "lowMemory", "pause", "stop", "destroy"),
                player.calls.subList(0, 8));
        // Index 2 is the first call after "init" and "onResume".
        assertEquals("onPause", UMGameAgent.calls.get(2));
    }
}
