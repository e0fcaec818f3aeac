/*
 * Checks that ServiceLoginRequest still logs in directly and sets the qid when no assistant
 * service is present.
 */
package com.qihoo.gamecenter.sdk.login.plugin.request;

import static org.junit.Assert.assertEquals;

import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginState;
import com.selbera.qctf.stub.LoginRoutes;
import com.selbera.qctf.stub.VendorServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceLoginRequestTest {
    @Test
    public void withoutTheAssistantServiceItLogsInDirectly() throws Exception {
        VendorServer.start();
        TestHost.resetUser();
        LoginRoutes.account("bob", "secret2");
        // Type 0 and needToast false go through the same TestHost.run path as the other login
        // tests.
        JSONObject result = new TestHost().run(new ServiceLoginRequest(TestHost.params(0, "bob", "secret2"), null), false);
        assertEquals(0, result.getInt("errno"));
        assertEquals(LoginRoutes.qid("bob"), LoginState.getQid());
    }
}
