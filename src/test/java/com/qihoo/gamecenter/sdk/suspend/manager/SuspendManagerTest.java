/*
 * Tests the floating icon and menu that SuspendManager places on the game screen, using
 * Robolectric activities and VendorServer, whose configured answers and recorded requests the
 * tests read. The manager is a process-wide singleton, so setUp destroys it, clears its static
 * floatPending flag and resets the plugin manager's toldLoggedIn, and tearDown undoes the
 * hidden-game flag and the login token. startGame first waits for the game-union flag and then
 * advances looper time three seconds before the icon appears. await both idles the main looper and
 * sleeps real time, so posted work and work outside the main looper both get a chance to finish.
 */
package com.qihoo.gamecenter.sdk.suspend.manager;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginState;
import com.qihoo.gamecenter.sdk.support.utils.OrientationUtil;
import com.qihoo.gamecenter.sdk.suspend.personal.PersonalManager;
import com.qihoo.sdkplugging.host.ApkPluggingManager;
import com.selbera.app.UnityPlayerActivity;
import com.selbera.qctf.qihoo.R;
import com.selbera.qctf.stub.SuspendRoutes;
import com.selbera.qctf.stub.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SuspendManagerTest {
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity game;

    @Before
    public void setUp() throws Exception {
        // Reset after start so the request counts checked later reflect only this test.
        VendorServer.start();
        VendorServer.reset();
        // a show left pending by an earlier test's screen (its looper was cleared) must not hold this one
        SuspendManager.getInstance().destroy();
        Field pending = SuspendManager.class.getDeclaredField("floatPending");
        pending.setAccessible(true);
        pending.set(null, false);
        // Nulled so the login test can tell whether its own broadcast, and not an earlier one,
        // told the plugins.
        ApkPluggingManager.getInstance().toldLoggedIn = null;
    }

    @After
    public void tearDown() {
        // The hidden flag lives on the singleton and the token on LoginState, so both would leak
        // into the next test.
        SuspendManager.getInstance().setRunGameHidden(false);
        LoginState.setToken(null);
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about five seconds in all. The final assertion
     * makes a timeout fail the test instead of letting it pass without the condition.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The game screen as the app starts it; the icon comes with the float info, after the 3-second wait. */
    private void startGame() throws Exception {
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        game = controller.get();
        await(() -> SuspendManager.getInstance().isGameUnionShowing());
        // Checking absence before the clock moves shows that the icon waits for the delay and does
        // not come with the union flag.
        assertNull(game.findViewById(R.id.suspend_float_root));
        ShadowLooper.idleMainLooper(3, SECONDS);
        await(() -> game.findViewById(R.id.suspend_float_root) != null);
    }

    /**
     * Each child must be a TextView. A missing list yields an empty list instead of an exception.
     */
    private List<String> titles(int listId) {
        List<String> titles = new ArrayList<>();
        ViewGroup list = game.findViewById(listId);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void gameScreenShowsTheIconWithTheServerMenu() throws Exception {
        startGame();
        View icon = game.findViewById(R.id.suspend_float_icon);
        // The float root sits directly in the activity's content frame.
        assertEquals(game.findViewById(android.R.id.content), game.findViewById(R.id.suspend_float_root).getParent());
        // The server menu's entries are followed by a last 更多 (more) entry; compare the reload
        // below, where two server entries give three titles.
        assertEquals(Arrays.asList("账号", "礼包", "论坛", "更多"), titles(R.id.suspend_float_menu));
        icon.performClick();
        assertEquals(View.VISIBLE, game.findViewById(R.id.suspend_float_menu).getVisibility());
        ViewGroup menu = game.findViewById(R.id.suspend_float_menu);
        // Index 3 is 更多, which opens a window listing 客服 (customer service) and 公告
        // (announcements).
        menu.getChildAt(3).performClick();
        assertEquals(Arrays.asList("客服", "公告"), titles(R.id.suspend_window_items));
        ((ViewGroup) game.findViewById(R.id.suspend_window_items)).getChildAt(0).performClick();
        // The first window item starts a page activity with the app id in its URL, and the window
        // closes afterwards, as the null check below shows.
        Intent page = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(2049, page.getIntExtra("function_code", 0));
        assertTrue(page.getStringExtra("page_url").contains("/float/page?appid=100000001"));
        assertNull(game.findViewById(R.id.suspend_window_root));

        // Pausing hides the icon and resuming shows it again. Destroying the activity removes the
        // view and clears isFloatShowing.
        controller.pause();
        assertEquals(View.GONE, game.findViewById(R.id.suspend_float_root).getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, game.findViewById(R.id.suspend_float_root).getVisibility());
        controller.pause().stop().destroy();
        assertNull(game.findViewById(R.id.suspend_float_root));
        assertFalse(SuspendManager.getInstance().isFloatShowing());
    }

    @Test
    public void publicCalls() throws Exception {
        startGame();
        SuspendManager manager = SuspendManager.getInstance();
        assertTrue(manager.isFloatShowing());
        assertTrue(manager.isGameUnionShowing());
        // This text must still be on the icon after the menu reload below.
        manager.updateFloatIconText("3");
        assertEquals("3", ((TextView) game.findViewById(R.id.suspend_float_icon)).getText().toString());
        manager.setFloatIconVisible(false);
        assertEquals(View.GONE, game.findViewById(R.id.suspend_float_root).getVisibility());
        manager.setFloatIconVisible(true);
        assertEquals(View.VISIBLE, game.findViewById(R.id.suspend_float_root).getVisibility());
        List<Object> extra = new ArrayList<>();
        manager.setExtraItems(extra);
        // Checked by reference: the same list instance comes back.
        assertTrue(manager.getExtraItems() == extra);

        // The server menu becomes "签到,客服", so after reload the titles are 签到, 客服 and the appended
        // 更多.
        VendorServer.set(SuspendRoutes.menuKey("100000001"), "签到,客服");
        manager.reloadFloatMenu();
        await(() -> titles(R.id.suspend_float_menu).equals(Arrays.asList("签到", "客服", "更多")));
        assertEquals("3", ((TextView) game.findViewById(R.id.suspend_float_icon)).getText().toString());

        // The real sleep comes before the looper advance so the check has time to post its
        // outcome; in the legacy-component test the same sequence ends in an exception.
        manager.checkManifestConfig();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(3, SECONDS); // no crash for this manifest

        // Second launch with the game marked hidden. The float info is fetched again, two requests
        // in total, yet even after four more seconds neither the union flag nor the icon appears.
        controller.pause().stop().destroy();
        manager = SuspendManager.getInstance();
        manager.setRunGameHidden(true);
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        game = controller.get();
        await(() -> VendorServer.requests().stream().filter(r -> r.path.equals("/float/info")).count() == 2);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper(4, SECONDS);
        assertFalse(SuspendManager.getInstance().isGameUnionShowing());
        assertNull(game.findViewById(R.id.suspend_float_root));
    }

    @Test
    public void legacyComponentInTheManifestCrashesTheApp() throws Exception {
        // Registers an activity with the legacy PersonalActivity name in this package so the
        // manifest check finds it.
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo legacy = new ActivityInfo();
        legacy.packageName = app.getPackageName();
        legacy.name = "com.qihoo.gamecenter.sdk.suspend.personal.PersonalActivity";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(legacy);
        // The exception surfaces only when the looper runs the posted work, and its message names
        // the component.
        SuspendManager.getInstance().init(app, null);
        Thread.sleep(300);
        try {
            ShadowLooper.idleMainLooper(3, SECONDS);
            // fail() throws AssertionError, which is not a RuntimeException, so reaching it fails
            // the test instead of being caught below.
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("PersonalActivity"));
        }
    }

    @Test
    public void loginResultForThisAppRestoresTheOrientationAndTellsThePlugins() throws Exception {
        startGame();
        LoginState.setToken("token");
        // The orientation before the forced landscape switch, compared again after the matching
        // broadcast.
        int before = game.getRequestedOrientation();
        OrientationUtil.setOrientation(true, game);

        // A successful result for another package must leave the forced sensor landscape in place
        // and tell no plugin.
        Intent other = new Intent(PersonalManager.ACTION_LOGIN_RESULT)
                .putExtra("login_success", true).putExtra("packagename", "com.other.game");
        game.sendBroadcast(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        assertNull(ApkPluggingManager.getInstance().toldLoggedIn);

        // The same intent with this app's package restores the saved orientation and reports
        // logged in to the plugins.
        game.sendBroadcast(other.putExtra("packagename", game.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, game.getRequestedOrientation());
        assertEquals(Boolean.TRUE, ApkPluggingManager.getInstance().toldLoggedIn);
    }
}
