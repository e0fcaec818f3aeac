/*
 * Checks the real-name flow in RealNameUtils with the stub vendor server and a ContainerActivity
 * form. A pay check starts the form, and a rejected ID and then an accepted one are submitted. The
 * test then confirms that the prompt is not shown twice, that a status query marks the qid
 * verified, and that the post-login prompt starts exactly one screen. The result of the pay
 * real-name code in ApkPluggingManager depends on its setting.
 */
package com.qihoo.gamecenter.sdk.login.plugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.util.RealNamePrefs;
import com.qihoo.gamecenter.sdk.login.plugin.request.TestHost;
import com.qihoo.sdkplugging.host.ApkPluggingManager;
import com.selbera.qctf.stub.VendorServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RealNameUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    @After
    public void tearDown() {
        // The code is set back to 0 because ApkPluggingManager is a singleton whose setting would
        // otherwise last into other tests.
        ApkPluggingManager.getInstance().setPaySMZcode(0);
    }

    private ViewGroup open(Intent started) {
        Activity container = Robolectric.buildActivity(ContainerActivity.class, started).setup().get();
        // The form is taken as the first child of the content view, and its child order is what
        // submit relies on.
        return (ViewGroup) ((ViewGroup) container.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Child 1 is the name field, child 2 the ID field and child 3 the button; the wait ends once
     * the button is enabled again.
     */
    private void submit(ViewGroup form, String name, String id) throws Exception {
        ((EditText) form.getChildAt(1)).setText(name);
        ((EditText) form.getChildAt(2)).setText(id);
        form.getChildAt(3).performClick();
        TestHost.await(() -> form.getChildAt(3).isEnabled());
    }

    @Test
    public void realNameScreenQueryAndVerifiedState() throws Exception {
        VendorServer.start();
        TestHost.resetUser();
        // A new qid each run keeps RealNamePrefs entries from earlier runs from matching.
        String qid = "9000" + System.nanoTime();
        LoginState.saveQid(context, qid);
        LoginState.setToken("token-1");
        LoginState.setRefreshToken("refresh-1");
        ApkPluggingManager.getInstance().setPaySMZcode(1);
        Activity game = Robolectric.setupActivity(Activity.class);

        // With code 1 the check returns true and starts the form screen with function code 260.
        assertTrue(RealNameUtils.checkPayRealName(game, answers::add));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(260, started.getIntExtra("function_code", 0));
        ViewGroup form = open(started);
        submit(form, "张三", "110105194912310021");
        // The first number is refused with the server's message in a toast, and the callback gets
        // nothing.
        assertEquals("invalid name or id number", ShadowToast.getTextOfLatestToast());
        assertTrue(answers.isEmpty());
        // The second number differs only in its last character and is accepted.
        submit(form, "张三", "11010519491231002X");
        TestHost.await(() -> !answers.isEmpty());
        assertEquals(0, new JSONObject(answers.get(0)).getInt("errno"));
        // Once accepted, the prompt is marked as shown for this qid, so a second check returns
        // false; the qid is still not counted as verified.
        assertTrue(RealNamePrefs.isShown(game, qid));
        assertFalse(RealNameUtils.checkPayRealName(game, answers::add));
        assertFalse(RealNameUtils.isRealNameVerified(context, qid));

        RealNameUtils.queryRealNameStatus(context);
        // The query starts its screen from the application context, so that is where the started
        // intent is read from.
        open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        TestHost.await(() -> RealNamePrefs.checkStatus(context, qid));
        // The verified check runs under code 2, after the status for this qid has been stored.
        ApkPluggingManager.getInstance().setPaySMZcode(2);
        assertTrue(RealNameUtils.isRealNameVerified(context, qid));

        RealNameUtils.startLoginRealName(game, null);
        Intent afterLogin = shadowOf(game).getNextStartedActivity();
        assertEquals("login_after", afterLogin.getStringExtra("real_name_from"));
        // Only one screen is started for the post-login prompt.
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
