/*
 * Checks SdkLoginRequest against the stub vendor server for each login type the test uses:
 * password (2), token (3), qt cookie (4) and SMS code (5). After each login it reads LoginState
 * and CurrentUser for the shared user state, and it also checks the last broadcast. A wrong
 * password must produce the server's error, leave no qid and dismiss the host once.
 */
package com.qihoo.gamecenter.sdk.login.plugin.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.login.plugin.http.PluginHttpClient;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginParams;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginState;
import com.qihoo.gamecenter.sdk.suspend.personal.PersonalManager;
import com.selbera.qctf.stub.LoginRoutes;
import com.selbera.qctf.stub.VendorServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkLoginRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        VendorServer.start();
        // reset runs after start so that values set by earlier tests on the shared stub server do
        // not carry over.
        VendorServer.reset();
        TestHost.resetUser();
        LoginRoutes.account("alice", "secret1");
    }

    private JSONObject login(LoginParams params) throws Exception {
        // A fresh TestHost per call keeps results from separate logins apart; run installs the
        // host as the callback, which is why null is passed here.
        return new TestHost().run(new SdkLoginRequest(params, null), true);
    }

    @Test
    public void logsInByPasswordTokenQtCookiesAndSmsCode() throws Exception {
        JSONObject result = login(TestHost.params(2, "alice", "secret1"));
        assertEquals(0, result.getInt("errno"));
        String token = result.getJSONObject("data").getString("access_token");
        assertEquals(LoginRoutes.qid("alice"), LoginState.getQid());
        assertEquals(LoginRoutes.qid("alice"), CurrentUser.getQid());
        assertEquals("alice", CurrentUser.getUserName());
        assertEquals("alice", CurrentUser.getNickname());
        String[] cookies = CurrentUser.getCookieArray();
        // The first cookie must be Q= and the second T=, so the order of the array matters.
        assertTrue(cookies[0].startsWith("Q=") && cookies[1].startsWith("T="));
        java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked, and it must be the login result carrying
        // login_success true.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(PersonalManager.ACTION_LOGIN_RESULT, last.getAction());
        assertTrue(last.getBooleanExtra("login_success", false));

        LoginParams byToken = new LoginParams(3, "alice");
        // The access token from the password login is reused, so this login depends on the first
        // one having succeeded.
        byToken.setToken(token);
        assertEquals(0, login(byToken).getInt("errno"));

        LoginParams byQt = new LoginParams(4, "alice");
        // The qt value is read from CurrentUser before resetUser clears it, so the login must
        // restore the qid from qt alone.
        byQt.setQt(CurrentUser.getCookie());
        TestHost.resetUser();
        assertEquals(0, login(byQt).getInt("errno"));
        assertEquals(LoginRoutes.qid("alice"), LoginState.getQid());

        String phone = "13800000001";
        // The code is requested through the real client so the stub server records it; lastSms
        // then reads that code back for the login.
        PluginHttpClient.request(context, LoginUtils.getSendSmsCodeUrl(context, phone, "login", "https", 1), 1, false);
        LoginParams bySms = new LoginParams(5, phone);
        bySms.setSmsCode(LoginRoutes.lastSms(phone));
        assertEquals(0, login(bySms).getInt("errno"));
        // For an SMS login the user name becomes the phone number.
        assertEquals(phone, CurrentUser.getUserName());
    }

    @Test
    public void wrongPasswordGivesTheServersErrnoAndMessage() throws Exception {
        TestHost host = new TestHost();
        JSONObject result = host.run(new SdkLoginRequest(TestHost.params(2, "alice", "nope"), null), true);
        assertEquals(5009, result.getInt("errno"));
        assertEquals("wrong password", result.getString("errmsg"));
        assertEquals(null, LoginState.getQid());
        // A failed login dismisses the host exactly once, as the counter in TestHost shows.
        assertEquals(1, host.dismissed);
    }
}
