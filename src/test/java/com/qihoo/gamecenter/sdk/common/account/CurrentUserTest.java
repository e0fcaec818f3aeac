/*
 * Robolectric tests for CurrentUser, run against the local VendorServer stub. They cover its
 * cookie store, the order of its display-name choice, and phone fetching with retries. They also
 * cover PluginUser reading cookies through UserManager's delegate and AccountValidator's
 * account-type codes. setUp resets the server and CurrentUser's state and retry counter, so each
 * test starts fresh.
 */
package com.qihoo.gamecenter.sdk.common.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qihoo.gamecenter.sdk.jni.QHSdkJNI;
import com.qihoo.gamecenter.sdk.user.UserManager;
import com.selbera.qctf.stub.VendorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class CurrentUserTest {
    /**
     * A one-slot holder that the callback writes, so the polling loop in fetch can see which
     * outcome arrived.
     */
    private final String[] outcome = new String[1];
    private final CurrentUser.PhoneFetchCallback callback = new CurrentUser.PhoneFetchCallback() {
        public void onPhoneFetched(String username) {
            outcome[0] = "fetched";
        }

        public void onRetryExhausted() {
            outcome[0] = "exhausted";
        }
    };

    @Before
    public void setUp() throws Exception {
        // Resetting the server clears its request log, so tests can count the requests each fetch
        // makes.
        VendorServer.start();
        VendorServer.reset();
        CurrentUser.resetState();
        CurrentUser.resetRetry();
    }

    private void fetch(String username) throws Exception {
        outcome[0] = null;
        CurrentUser.fetchUserPhone(RuntimeEnvironment.getApplication(), username, callback);
        // Polls up to 500 times at 10ms intervals, about 5 seconds, and idles the main looper each
        // time so callbacks posted to it run.
        for (int i = 0; i < 500 && outcome[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void keepsOnlyTheQAndTCookiesEncrypted() {
        // Only the Q and T cookies are kept, each stripped to name=value. saveCookie returns true
        // because at least one of them was found.
        assertTrue(CurrentUser.saveCookie(new String[]{"Q=a; path=/", "x=1", "T=b"}));
        assertEquals("Q=a;T=b;", CurrentUser.getCookie());
        assertArrayEquals(new String[]{"Q=a", "T=b"}, CurrentUser.getCookieArray());
        // The data held on the native side does not contain the plain cookie text.
        assertFalse(QHSdkJNI.getData_So().contains("Q=a"));
        // A save containing neither Q nor T returns false and leaves the earlier cookies in place.
        assertFalse(CurrentUser.saveCookie(new String[]{"x=1"}));
        assertTrue(CurrentUser.hasCookie());
        CurrentUser.clearCookie();
        assertFalse(CurrentUser.hasCookie());
    }

    @Test
    public void displayNameFollowsItsOrder() {
        // With no user data set, the display name is this placeholder text.
        assertEquals("无", CurrentUser.getDisplayName());
        CurrentUser.setUserName("360U77");
        CurrentUser.setPhone("+8613800000000");
        // A phone takes precedence over the user name and is shown without its +86 prefix. A
        // secure email then takes precedence over the phone.
        assertEquals("13800000000", CurrentUser.getDisplayName());
        CurrentUser.setSecEmail("a@b.com");
        assertEquals("a@b.com", CurrentUser.getDisplayName());
    }

    @Test
    public void fetchUserPhoneSetsPhoneAndEmail() throws Exception {
        // A phone-number username fills the phone field, and an email username fills the secure
        // email.
        fetch("13800000001");
        assertEquals("fetched", outcome[0]);
        assertEquals("13800000001", CurrentUser.getPhone());
        fetch("a@b.com");
        assertEquals("a@b.com", CurrentUser.getSecEmail());
    }

    @Test
    public void fetchUserPhoneTriesTwiceThenGivesUp() throws Exception {
        // An empty username fails both attempts, so exactly two requests reach the server before
        // onRetryExhausted is called.
        fetch("");
        assertEquals("exhausted", outcome[0]);
        assertEquals(2, VendorServer.requests().size());
    }

    @Test
    public void pluginUserReadsThroughTheDelegateAndValidatorSortsAccounts() {
        // A dynamic proxy stands in for the delegate. It answers getCookie with "Q=d;T=e;" and
        // returns null for every other method.
        UserManager.getInstance().delegate = (UserManager.UserDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{UserManager.UserDelegate.class}, (p, m, a) -> m.getName().equals("getCookie") ? "Q=d;T=e;" : null);
        try {
            assertArrayEquals(new String[]{"Q=d", "T=e"}, PluginUser.getCookies());
        } finally {
            // The delegate lives on the UserManager singleton, so it is cleared in finally even if
            // the assertion fails.
            UserManager.getInstance().delegate = null;
        }
        // Account types: 1 for an email, 2 for a phone number even with surrounding spaces, and 4
        // for a plain name.
        assertEquals(1, AccountValidator.checkAccountType("a.b@c.com"));
        assertEquals(2, AccountValidator.checkAccountType(" +8613800000000 "));
        assertEquals(4, AccountValidator.checkAccountType("bob"));
    }
}
