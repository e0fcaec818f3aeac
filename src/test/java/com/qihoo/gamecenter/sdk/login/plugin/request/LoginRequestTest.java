/*
 * Checks the authorization path of SdkLoginRequest against the stub vendor server. A password
 * login first puts a user in place, then startLogin(true) is run with a TestHost as both host and
 * callback. The test then follows how autoRelogin renews the access token, and shows a missing
 * cookie coming back as a server error.
 */
package com.qihoo.gamecenter.sdk.login.plugin.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.login.plugin.storage.PrefStore;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginState;
import com.selbera.qctf.stub.LoginRoutes;
import com.selbera.qctf.stub.VendorServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginRequestTest {
    @Before
    public void setUp() throws Exception {
        VendorServer.start();
        // The user state is cleared before each test so a login left over from another test cannot
        // satisfy the assertions.
        TestHost.resetUser();
        LoginRoutes.account("carol", "secret3");
    }

    private JSONObject authorize() throws Exception {
        TestHost host = new TestHost();
        // The TestHost is passed as the callback, and setHost is called separately, because
        // startLogin is invoked directly rather than through TestHost.run.
        SdkLoginRequest request = new SdkLoginRequest(TestHost.params(2, "carol", "secret3"), host);
        request.setHost(host);
        request.startLogin(true);
        // host.first() waits for the first result delivered to the host and returns null if none
        // arrives in time.
        return host.first();
    }

    @Test
    public void authorizationDeliversTheTokenAndAutoReloginRenewsIt() throws Exception {
        // A password login through run must succeed first, so that authorize has a logged-in user
        // to work from.
        new TestHost().run(new SdkLoginRequest(TestHost.params(2, "carol", "secret3"), null), true);
        JSONObject result = authorize();
        assertEquals(0, result.getInt("errno"));
        String token = result.getJSONObject("data").getString("access_token");
        assertEquals(token, LoginState.getToken());

        // PrefStore keeps the refresh token under the access token as its key.
        String refresh = PrefStore.getInstance(RuntimeEnvironment.getApplication()).get(token);
        // Each of three relogins must return true and install a token different from the one
        // before it.
        for (int i = 0; i < 3; i++) {
            String before = LoginState.getToken();
            assertTrue(LoginModuleUtils.autoRelogin(RuntimeEnvironment.getApplication()));
            assertNotEquals(before, LoginState.getToken());
        }
        // After the relogins the same refresh token is stored under the newest access token, so
        // each renewal moves the entry along.
        assertEquals(refresh, PrefStore.getInstance(RuntimeEnvironment.getApplication()).get(LoginState.getToken()));
        // A token with no PrefStore entry leaves autoRelogin nothing to renew with, so it returns
        // false.
        LoginState.setToken("no.entry");
        assertFalse(LoginModuleUtils.autoRelogin(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void authorizationErrorGivesTheFailure() throws Exception {
        // Without a cookie the server rejects the authorization, and its errno and errmsg reach
        // the callback unchanged.
        CurrentUser.clearCookie();
        JSONObject result = authorize();
        assertEquals(4010201, result.getInt("errno"));
        assertEquals("not logged in", result.getString("errmsg"));
    }
}
