package com.qihoo.gamecenter.sdk.support.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.BulletinManager;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.CompetitionPoller;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.MatchInfoPoller;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.Poller;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.PrizeInfoPoller;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.RankingPoller;
import com.qihoo.gamecenter.sdk.support.feature.FeatureManager;
import com.selbera.qctf.stub.VendorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Opens support screens through ContainerActivity by function code: the BBS web page, system
 * messages, and the prefetch task. Network and login come from the stub server and from
 * CurrentUser, which setUp fills as user 2001 with Q and T cookies. Helpers wait on background
 * work while pumping the main looper, and search the view tree for widgets by type. Later cases
 * switch users, drop cookies or go offline to check each screen's refusal paths.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportLaunchersTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        VendorServer.start();
        VendorServer.reset();
        app = RuntimeEnvironment.getApplication();
        CurrentUser.setQid("2001");
        // Both the Q and T cookies are set. The second user in the system-message test gets only
        // Q, and its fetch fails.
        CurrentUser.saveCookie(new String[]{"Q=q2001", "T=t2001"});
    }

    /**
     * Checks up to 200 times, 50 ms apart (about 10 s), and idles the main looper each round so
     * posted UI work runs. The final assert fails the test if the condition never held.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private ActivityController<ContainerActivity> open(int code, Intent intent) {
        // The function code put on the intent selects which page ContainerActivity shows. setup()
        // runs the activity through create, start and resume.
        return Robolectric.buildActivity(ContainerActivity.class, intent.putExtra("function_code", code)).setup();
    }

    /**
     * Depth-first search that returns the first view of the given type, starting with v itself. It
     * returns null when no view in the tree matches.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void bbsShowsThePageGoesBackFirstAndHandsThePickedFileToThePage() {
        String page = "https://support.vendor.example/bbs/index";
        // Function code 2049 shows the BBS page given in page_url.
        ActivityController<ContainerActivity> c = open(2049, new Intent().putExtra("page_url", page));
        ContainerActivity activity = c.get();
        c.windowFocusChanged(true);
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        List<Uri[]> picked = new ArrayList<Uri[]>();
        // The callback passed to the chooser collects whatever the page would receive.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::add, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://files/1");
        // Answering the chooser's request with RESULT_OK and a data URI must pass that URI back to
        // the page's callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked.get(0)[0]);

        // Back first goes back in the web history while there is any. It closes the screen only
        // when the web view cannot go back.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bbsOfflineToastsAndCloses() {
        // With no active default network the BBS screen closes at once and shows a toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        ContainerActivity activity = open(2049, new Intent().putExtra("page_url", "https://support.vendor.example/bbs")).get();
        assertTrue(activity.isFinishing());
        assertEquals("网络未连接，请检查网络设置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void systemMessagesListOnlyTheUsersOwnMessagesAndCloseClosesTheScreen() throws Exception {
        ActivityController<ContainerActivity> c = open(Dispatcher.FUNCTION_SYSTEM_MESSAGE, new Intent());
        c.windowFocusChanged(true);
        ContainerActivity activity = c.get();
        // The message list is the first LinearLayout inside the first ScrollView.
        final LinearLayout list = (LinearLayout) find(find(activity.getWindow().getDecorView(), ScrollView.class), LinearLayout.class);
        await(() -> list.getChildCount() == 1);
        String text = ((android.widget.TextView) list.getChildAt(0)).getText().toString();
        // Each row shows text containing the user's qid, then a final line with a yyyy-MM-dd HH:mm
        // timestamp.
        assertTrue(text, text.matches("(?s).*2001.*\\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // Showing the list sends the action_no_new_system_message broadcast.
        assertEquals("action_no_new_system_message", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // The first Button found in the tree closes the screen.
        find(activity.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(activity.isFinishing());

        // bob, whose fetch fails (no T cookie), never sees alice's messages
        CurrentUser.setQid("2002");
        CurrentUser.saveCookie(new String[]{"Q=q2002"});
        c = open(Dispatcher.FUNCTION_SYSTEM_MESSAGE, new Intent());
        c.windowFocusChanged(true);
        final LinearLayout bobs = (LinearLayout) find(find(c.get().getWindow().getDecorView(), ScrollView.class), LinearLayout.class);
        assertEquals(0, bobs.getChildCount());
        // Waits until the server has seen user 2002's request. The extra sleep and idle then give
        // any late result time to reach the list.
        await(() -> VendorServer.requests().stream().anyMatch(r -> "2002".equals(r.param("qid"))));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Bob's failed fetch leaves the list empty instead of showing what was loaded for 2001.
        assertEquals(0, bobs.getChildCount());
    }

    @Test
    public void systemMessagesNeedALogin() {
        // With no cookies the screen closes and asks the user to log in.
        CurrentUser.clearCookie();
        ContainerActivity activity = open(Dispatcher.FUNCTION_SYSTEM_MESSAGE, new Intent()).get();
        assertTrue(activity.isFinishing());
        assertEquals("请登录后使用此功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prefetchAnswersAndStartsTheFetchesAndPollers() throws Exception {
        final List<String> answers = new ArrayList<String>();
        // The prefetch task answers once through answers::add and starts the feature, message,
        // bulletin and feed fetches in the background.
        Dispatcher.getTask(Dispatcher.FUNCTION_PREFETCH, app).execute(app, new Intent(), answers::add);
        final List<String> paths = Arrays.asList("/feature/list", "/sysmsg/list", "/feed/bulletin", "/feed/bulletinlist",
                "/feed/bulletinstatus", "/feed/competition", "/feed/ranking", "/feed/match", "/feed/prize");
        await(() -> {
            Set<String> asked = new HashSet<String>();
            for (VendorServer.Request r : VendorServer.requests()) {
                asked.add(r.path);
            }
            // Done only when all four hold: one answer, every listed path requested, a stored
            // competition answer, and the bbs feature enabled from the feature list.
            return answers.size() == 1 && asked.containsAll(paths) && CompetitionPoller.getInstance().getLastAnswer() != null
                    && FeatureManager.getInstance(app).isEnabled("bbs");
        });
        // The prefetch answer carries the current user's qid.
        assertTrue(answers.get(0).contains("\"qid\":\"2001\""));
        assertTrue(CompetitionPoller.getInstance().getLastAnswer().contains("\"feed\":\"competition\""));
        // The bulletin manager and the four pollers are singletons. They are stopped here so they
        // don't keep polling after this test.
        BulletinManager.getInstance().stop();
        for (Poller p : new Poller[]{CompetitionPoller.getInstance(), RankingPoller.getInstance(),
                MatchInfoPoller.getInstance(), PrizeInfoPoller.getInstance()}) {
            p.stop();
        }
    }
}
