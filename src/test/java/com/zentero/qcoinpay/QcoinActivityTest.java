/*
 * Drives QcoinActivity against the VendorServer stub: setUp logs user 1001 in, and open() starts
 * the activity with order extras and waits until the server's order is on screen. What the test
 * stores on the server beforehand (a pay password, a mobile password or neither) decides which
 * state the panel shows. The last three tests build a PayViewLayout directly in a plain Activity
 * to switch panel states by hand.
 */
package com.zentero.qcoinpay;

import static com.zentero.qcoinpay.QcoinTestSupport.await;
import static com.zentero.qcoinpay.QcoinTestSupport.click;
import static com.zentero.qcoinpay.QcoinTestSupport.find;
import static com.zentero.qcoinpay.QcoinTestSupport.lastRequest;
import static com.zentero.qcoinpay.QcoinTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.EditText;

import com.qihoo.safepay.keyboard.Keyboard;
import com.qihoo.safepay.keyboard.KeyboardView;
import com.selbera.qctf.stub.VendorServer;
import com.zentero.qcoinpay.core.PayConfig;
import com.zentero.qcoinpay.json.models.PayOrder;
import com.zentero.qcoinpay.payview.layout.PayViewLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QcoinActivityTest {

    // The order of 6 yuan for a user holding 5 Q-coins, once the server has answered.
    @Before
    public void setUp() throws Exception {
        // login also resets the server, so a password stored by one test never decides the state
        // shown in the next.
        QcoinTestSupport.login("1001");
    }

    private QcoinActivity open(String qid) throws Exception {
        // pay_amount is in hundredths: "600" appears as "6.00", and qihoo_amount "5" appears as
        // "5个".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QcoinActivity.class)
                .putExtra("token", "tk" + qid).putExtra("seckey", "sk").putExtra("qihoo_user_id", qid)
                .putExtra("pay_amount", "600").putExtra("qihoo_amount", "5");
        final QcoinActivity activity = Robolectric.buildActivity(QcoinActivity.class, intent).setup().get();
        // The order is shown only after the server answers, so the screen is polled rather than
        // checked at once.
        await(() -> find(activity, "6.00") != null);
        return activity;
    }

    @Test
    public void payPasswordStateShowsTheOrderAndPaysWithTheTypedPassword() throws Exception {
        VendorServer.set("qcoin_pay_pwd:1001", "135790");
        final QcoinActivity activity = open("1001");
        assertNotNull(find(activity, "5个"));
        assertNotNull(find(activity, "user1001"));
        QcoinTestSupport.screenshot(activity, "qcoin-pay-screen.png");

        ((EditText) find(activity, "请输入支付密码")).setText("135790");
        click(activity, "确认支付");
        // No "paid" flag is set yet, so the first confirm ends in the 支付未完成 toast and the activity
        // stays open.
        await(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("135790", lastRequest("pay_order.json").param("pwd"));
        assertTrue(lastRequest("pay_order.json").header("user-agent").startsWith("GameSDK/"));
        assertFalse(activity.isFinishing());

        VendorServer.set("paid", true);
        click(activity, "确认支付");
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The expected id carries the token tk1001 passed as an extra in open().
        assertEquals("QCtk1001", shadowOf(activity).getResultIntent().getStringExtra("trade_id"));
    }

    @Test
    public void mobilePasswordStatePaysWhenTheKeyboardCompletesAndRefusesWeakPins() throws Exception {
        VendorServer.set("qcoin_mobile_pwd:1001", "258037");
        final QcoinActivity activity = open("1001");
        // The amount is shown as "5个", so a plain "5" can only match a key of the secure keyboard.
        await(() -> find(activity, "5") != null);
        // Repeated and consecutive PINs are rejected with a toast, and the null request below
        // shows this happens before any pay_order call.
        press(activity, "111111");
        assertEquals("密码不能是相同的数字", ShadowToast.getTextOfLatestToast());
        press(activity, "123456");
        assertEquals("密码不能是连续的数字", ShadowToast.getTextOfLatestToast());
        assertNull(lastRequest("pay_order.json"));
        press(activity, "258037");
        await(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("258037", lastRequest("pay_order.json").param("pwd"));
        assertEquals("mobile", lastRequest("pay_order.json").param("pwd_type"));
    }

    @Test
    public void setPasswordStatesOpenTheirWindowsAndTheSetPasswordIsUsed() throws Exception {
        final QcoinActivity activity = open("1001");
        click(activity, "设置支付密码");
        assertNotNull(find(activity, "请输入6位数字密码"));
        press(activity, "258037");
        await(() -> find(activity, "确认支付") != null);
        // The PIN typed on the set-password page is stored on the server under the user's
        // pay-password key.
        assertEquals("258037", VendorServer.get("qcoin_pay_pwd:1001"));

        VendorServer.set("qcoin_mobile:1004", "13800000000");
        // The intent names user 1004 even though setUp logged in 1001.
        final QcoinActivity mobile = open("1004");
        click(mobile, "设置手机支付密码");
        assertNotNull(find(mobile, "绑定手机"));
    }

    @Test
    public void findPasswordLinkOpensTheResetPageAndIsEnabledAgainAfterIt() throws Exception {
        VendorServer.set("qcoin_pay_pwd:1001", "135790");
        final QcoinActivity activity = open("1001");
        click(activity, "忘记密码？");
        assertNotNull(find(activity, "请输入6位数字密码"));
        activity.onBackPressed();
        // The link must be usable again after returning from the reset page.
        assertTrue(find(activity, "忘记密码？").isEnabled());
    }

    /**
     * Set by panel() so that the tests can search the plain activity's window.
     */
    private Activity plain;

    // The Q-coin panel for the given order, shown in a plain activity.
    private PayViewLayout panel(String order) throws Exception {
        plain = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty Intent carries no order extras; the order comes from setPayOrder instead.
        PayConfig config = new PayConfig(plain, new Intent());
        PayViewLayout layout = new PayViewLayout(plain, null, config);
        layout.setPayOrder(PayOrder.fromJson(new JSONObject(order)));
        layout.showPaymentType("MOBILE_QCOIN");
        config.getRootViewGroup().addView(layout.getRootLayout());
        // find() matches only shown views, so posted layout work is run before the panel is
        // searched.
        ShadowLooper.idleMainLooper();
        return layout;
    }

    @Test
    public void mobileTypeShownAgainAfterAnotherTypeShowsThePanel() throws Exception {
        PayViewLayout layout = panel("{\"amount\":\"6\"}");
        // Showing another type and then MOBILE_QCOIN again must bring the Q-coin panel back, not
        // leave it hidden.
        layout.showPaymentType("BANK");
        layout.showPaymentType("MOBILE_QCOIN");
        ShadowLooper.idleMainLooper();
        assertNotNull(find(plain, "设置支付密码"));
    }

    @Test
    public void noMobilePasswordStateAfterNoPayPasswordStateShowsItsOwnButton() throws Exception {
        PayViewLayout layout = panel("{\"amount\":\"6\"}");
        layout.channelPanel.showState(3);
        ShadowLooper.idleMainLooper();
        assertNotNull(find(plain, "设置手机支付密码"));
    }

    @Test
    public void rotationAfterLeavingTheMobileStateBuildsNoKeyboard() throws Exception {
        // With this flag the panel comes up with the secure keyboard, which is why the test waits
        // for its key "5".
        PayViewLayout layout = panel("{\"amount\":\"6\",\"preferred_channel_flag\":\"Y\"}");
        await(() -> find(plain, "5") != null);
        // The key's grandparent is the KeyboardView in this layout.
        KeyboardView keyboardView = (KeyboardView) find(plain, "5").getParent().getParent();
        Keyboard used = keyboardView.getKeyboard();
        layout.channelPanel.showState(0);
        Configuration landscape = new Configuration(plain.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        layout.channelPanel.onConfigurationChanged(landscape);
        // The same Keyboard instance proves the rotation, taken after leaving the keyboard state
        // with showState(0), built no new keyboard.
        assertSame(used, keyboardView.getKeyboard());
    }
}
