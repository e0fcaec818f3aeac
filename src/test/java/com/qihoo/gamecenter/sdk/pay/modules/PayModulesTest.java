/*
 * Tests pages that ContainerActivity opens by function code: the Alipay sign control, and the
 * account-settings page with its limit subpage. open starts the activity for user 1001 with a
 * token, and the sign tests check the started alipays intent and the AlipaySign log line written
 * as the page finishes. The last test logs in an account registered with LoginRoutes, sets a pay
 * password through QcoinActivity and then saves a limit. The FixedKey shadow fixes the DES key so
 * that VendorServer can read the encrypted requests.
 */
package com.qihoo.gamecenter.sdk.pay.modules;

import static com.zentero.qcoinpay.QcoinTestSupport.await;
import static com.zentero.qcoinpay.QcoinTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.util.PrefsUtil;
import com.qihoo.gamecenter.sdk.login.plugin.request.SdkLoginRequest;
import com.qihoo.gamecenter.sdk.login.plugin.request.TestHost;
import com.qihoo.gamecenter.sdk.pay.PayResults;
import com.qihoo.gamecenter.sdk.pay.accountsetting.view.AccountSettingMainContentView;
import com.qihoo.request.crypto.DesUtil;
import com.selbera.qctf.stub.LoginRoutes;
import com.selbera.qctf.stub.VendorServer;
import com.zentero.qcoinpay.QcoinActivity;
import com.zentero.qcoinpay.QcoinTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayModulesTest {

    @Before
    public void setUp() throws Exception {
        VendorServer.start();
        VendorServer.reset();
        // Each test starts with QID 1001 unless it clears it.
        CurrentUser.setQid("1001");
    }

    private static ActivityController<ContainerActivity> open(int code) {
        Intent intent = new Intent().putExtra("function_code", code).putExtra("qihoo_user_id", "1001")
                .putExtra("access_token", "tok1001");
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup();
    }

    @Test
    public void signControlOpensTheSignUrlAndReportsTheContractOnResume() throws Exception {
        PayResults.install("com.eg.android.AlipayGphone");
        ActivityController<ContainerActivity> page = open(Dispatcher.FUNCTION_ALIPAY_SIGN);
        // Alipay is started asynchronously, so the test waits until an activity start is queued.
        PayResults.await(() -> shadowOf(page.get()).peekNextStartedActivity() != null);
        assertTrue(shadowOf(page.get()).getNextStartedActivity().getDataString()
                .startsWith("alipays://platformapi/startapp?appId=20000067&url=https%3A%2F%2Fpay-api.example%2Fzfbpay%2Fsign"));

        // After the flag is set, pausing and resuming the page makes it query again, log the
        // success JSON and finish.
        VendorServer.set("zfbdk_signed", true);
        page.pause().resume();
        PayResults.await(() -> page.get().isFinishing());
        assertTrue(page.get().isFinishing());
        assertTrue(ShadowLog.getLogsForTag("AlipaySign").stream()
                .anyMatch(l -> l.msg.equals("sign json:{\"err_code\":0,\"err_msg\":\"签约成功\"}")));
    }

    private static boolean signLogged(String json) {
        return ShadowLog.getLogsForTag("AlipaySign").stream().anyMatch(l -> l.msg.equals("sign json:" + json));
    }

    @Test
    public void signControlReportsAnAlreadySignedContractAtOnce() throws Exception {
        PayResults.install("com.eg.android.AlipayGphone");
        VendorServer.set("zfbdk_signed", true);
        ActivityController<ContainerActivity> page = open(Dispatcher.FUNCTION_ALIPAY_SIGN);
        PayResults.await(() -> page.get().isFinishing());
        assertTrue(signLogged("{\"err_code\":0,\"err_msg\":\"签约成功\"}"));
    }

    @Test
    public void signControlReportsAFailedSignUrlRequest() throws Exception {
        PayResults.install("com.eg.android.AlipayGphone");
        // With no QID, the sign url request fails and the page logs the failure JSON.
        CurrentUser.setQid(null);
        ActivityController<ContainerActivity> page = open(Dispatcher.FUNCTION_ALIPAY_SIGN);
        PayResults.await(() -> page.get().isFinishing());
        assertTrue(signLogged("{\"err_code\":-1,\"err_msg\":\"签约失败\"}"));
    }

    @Test
    public void accountSettingsShowsItsPageAndBackLeavesTheLimitPageFirst() throws Exception {
        // The pay password switch is turned on and cookies are saved before the page loads.
        PrefsUtil.putInt(RuntimeEnvironment.getApplication(), "pay_pwd_switch", 1);
        CurrentUser.saveCookie(new String[]{"Q=u%3D1001", "T=s%3D77"});
        ActivityController<ContainerActivity> page = open(Dispatcher.FUNCTION_ACCOUNT_SETTING);
        ViewGroup content = page.get().findViewById(android.R.id.content);
        // Views are reached by position: child 0 of the settings view is the main list and child 1
        // is the limit page; rows 2 and 3 of the main list are the limit row and the zfbdk row,
        // each with its value text at index 1.
        AccountSettingMainContentView settings = (AccountSettingMainContentView) content.getChildAt(0);
        ViewGroup main = (ViewGroup) settings.getChildAt(0);
        View limitPage = settings.getChildAt(1);
        TextView limit = (TextView) ((ViewGroup) main.getChildAt(2)).getChildAt(1);
        TextView zfbdk = (TextView) ((ViewGroup) main.getChildAt(3)).getChildAt(1);
        // Both value texts are filled in after background loads, so the test waits until neither
        // is empty.
        PayResults.await(() -> limit.length() > 0 && zfbdk.length() > 0);
        assertEquals("未开启", limit.getText().toString());
        assertEquals("开通", zfbdk.getText().toString());

        main.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, limitPage.getVisibility());
        // Back first hides the limit page instead of finishing the activity.
        page.get().onBackPressed();
        assertEquals(View.GONE, limitPage.getVisibility());
        assertFalse(page.get().isFinishing());

        // A new intent with action_code 4010201 finishes the page.
        page.newIntent(new Intent().putExtra("action_code", 4010201));
        assertTrue(page.get().isFinishing());
    }

    // The vendor's server unwraps each request's DES key from k; here the test fixes the key and hands it over.
    @Implements(DesUtil.class)
    public static class FixedKey {
        @Implementation
        protected static String randomKey() {
            return "k1234567";
        }
    }

    /**
     * Clicks the parent of the view found by its label, then idles the main looper so that the
     * click's effects run.
     */
    private static void tap(ContainerActivity page, String label) {
        ((View) find(page, label).getParent()).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each label's text color must have a luminance below 0.3.
     */
    private static void assertReadable(ContainerActivity page, String... texts) {
        for (String text : texts) {
            assertTrue(text, Color.luminance(((TextView) find(page, text)).getCurrentTextColor()) < 0.3f);
        }
    }

    @Test
    @Config(shadows = FixedKey.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePayPasswordSetHereSavesALimitOnTheLimitPage() throws Exception {
        LoginRoutes.account("alice", "secret1");
        // Logs in through TestHost with the account's credentials and takes the access token from
        // the answer's data object.
        String token = new TestHost().run(new SdkLoginRequest(TestHost.params(2, "alice", "secret1"), null), true)
                .getJSONObject("data").getString("access_token");
        VendorServer.set("deskey", "k1234567");
        // Running AsyncTask work inline makes each task finish within the call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent().putExtra("function_code", Dispatcher.FUNCTION_ACCOUNT_SETTING)
                .putExtra("qihoo_user_id", LoginRoutes.qid("alice")).putExtra("access_token", token);
        ContainerActivity page = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        tap(page, "支付密码");
        // Tapping the pay password row starts an intent, and QcoinActivity is built from that
        // intent.
        QcoinActivity window = Robolectric.buildActivity(QcoinActivity.class, shadowOf(page).getNextStartedActivity())
                .setup().get();
        ((EditText) find(window, "请输入手机号")).setText("13800000000");
        QcoinTestSupport.click(window, "下一步");
        QcoinTestSupport.press(window, "258037");
        // Waits until the page shows its 修改 label, which appears once the password is set.
        await(() -> find(page, "修改") != null);
        ShadowLooper.idleMainLooper();
        QcoinTestSupport.screenshot(page, "account-settings.png");
        assertReadable(page, "支付账户设置", "支付密码", "免密支付额度", "支付宝免密支付");

        tap(page, "免密支付额度");
        QcoinTestSupport.screenshot(page, "account-limit-page.png");
        assertReadable(page, "免密支付额度", "200元", "500元", "1000元", "开启免密支付");
        // The first amount is checked by default before the test picks 500元 and turns the limit
        // on.
        assertTrue(((CompoundButton) find(page, "200元")).isChecked());
        find(page, "500元").performClick();
        find(page, "开启免密支付").performClick();
        ((EditText) find(page, "请输入支付密码")).setText("258037");
        // Confirming with the password sends the limit change, and the test waits for the 设置成功
        // toast with the 500元 option still on the page.
        find(page, "确定").performClick();
        await(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()) && find(page, "500元") != null);
    }
}
