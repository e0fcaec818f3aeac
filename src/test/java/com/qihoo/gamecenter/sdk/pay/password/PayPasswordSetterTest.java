/*
 * Runs the pay-password setter from a plain host activity. It follows the password screen the
 * setter starts, enters a password on it, and watches the result listener. The cases cover a
 * successful set, expired login cookies that reopen the login, and having no network at all.
 */
package com.qihoo.gamecenter.sdk.pay.password;

import static com.zentero.qcoinpay.QcoinTestSupport.await;
import static com.zentero.qcoinpay.QcoinTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.util.PrefsUtil;
import com.qihoo.gamecenter.sdk.pay.order.PayCallback;
import com.selbera.qctf.stub.VendorServer;
import com.zentero.qcoinpay.QcoinActivity;
import com.zentero.qcoinpay.QcoinTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PayPasswordSetterTest {
    private Activity host;
    private PayPasswordSetter setter;
    /**
     * -1 means the listener was never called. -2 means it was called with a code other than 65312.
     * Any other value is the result the listener received.
     */
    private int state = -1;

    @Before
    public void setUp() throws Exception {
        QcoinTestSupport.login("1001");
        host = Robolectric.setupActivity(Activity.class);
        setter = new PayPasswordSetter(host);
        setter.setResultListener(new PayCallback() {
            @Override
            public void onResult(int code, String data, int result) {
                // Only answers with code 65312 are kept. Anything else is marked -2 so that a
                // wrong code fails the assertions.
                state = code == 65312 ? result : -2;
            }
        });
    }

    @Test
    public void theSetFlowAnswersByBroadcastStoresTheSwitchAndTellsTheListener() throws Exception {
        setter.setPayPassword(false);
        // The setter only starts an activity. The test builds the password screen from that
        // started intent and brings it up itself.
        QcoinActivity screen = Robolectric.buildActivity(QcoinActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
        press(screen, "258037");
        // A successful set reaches the listener as result 1.
        await(() -> state == 1);
        assertEquals("258037", VendorServer.get("qcoin_pay_pwd:1001"));
        // The new password is stored on the server, and the switch is saved in prefs as 1.
        assertEquals(1, PrefsUtil.getInt(host, "pay_pwd_switch"));
    }

    @Test
    public void expiredLoginCookiesOpenTheLoginAgain() throws Exception {
        // Empty Q and T cookie values make the server treat the login as expired.
        CurrentUser.storeCookies("Q=;T=");
        setter.setPayPassword(false);
        QcoinActivity screen = Robolectric.buildActivity(QcoinActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
        press(screen, "258037");
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        // The setter relaunches login with action code 4009911 and never calls the listener, so
        // state stays -1.
        assertEquals(4009911, shadowOf(host).getNextStartedActivity().getIntExtra("action_code", 0));
        assertEquals(-1, state);
    }

    @Test
    public void offlineItSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the setter refuses at once.
        shadowOf(cm).setActiveNetworkInfo(null);
        setter.setPayPassword(false);
        assertEquals("网络环境不通", ShadowToast.getTextOfLatestToast());
        // The listener gets 0, a toast explains the problem, and no screen is started.
        assertEquals(0, state);
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
