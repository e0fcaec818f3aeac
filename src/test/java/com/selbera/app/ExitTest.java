/*
 * Checks what follows the game's answer to Back. With no ad, onBackResult(false) starts
 * ContainerActivity holding a QuitView, whose buttons either finish both screens or only the quit
 * screen. openQuitScreen builds a fresh game on each call and stores it in game, so later checks
 * look at the game that opened the current quit screen.
 */
package com.selbera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zentero.qcoinpay.QcoinTestSupport.click;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.support.quit.view.QuitView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    private UnityPlayerActivity game;

    /** The game answers Back with "no ad": the SDK's quit screen opens. */
    private ContainerActivity openQuitScreen() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        game.onBackResult(false);
        // Robolectric only records the started intent, so it is opened by hand on the next lines.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
        ContainerActivity quit = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        assertTrue(shadowOf(quit).getContentView() instanceof QuitView);
        return quit;
    }

    @Test
    public void quitGameFinishesTheGame() {
        ContainerActivity quit = openQuitScreen();
        // click finds the view by its text; 退出游戏 (quit game) finishes the game as well as the quit
        // screen.
        click(quit, "退出游戏");
        assertTrue(quit.isFinishing());
        assertTrue(game.isFinishing());
    }

    @Test
    public void keepPlayingOrBackLeavesTheGameRunning() {
        ContainerActivity quit = openQuitScreen();
        // 继续游戏 (keep playing) closes only the quit screen.
        click(quit, "继续游戏");
        assertTrue(quit.isFinishing());
        assertFalse(game.isFinishing());

        quit = openQuitScreen();
        quit.onBackPressed();
        // Running the looper lets any work posted by the Back handling finish before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(quit.isFinishing());
        assertFalse(game.isFinishing());
    }

    @Test
    public void adAnswerOpensNothing() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // true means an ad took the Back press, so no quit screen is started.
        game.onBackResult(true);
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
