package com.qihoo.gamecenter.sdk.pay.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.util.PrefsUtil;
import com.qihoo.gamecenter.sdk.pay.PayResults;
import com.qihoo.gamecenter.sdk.pay.accountsetting.view.AccountSettingMainContentView;
import com.selbera.qctf.stub.VendorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PayModulesTest {

    @Before
    public void setUp() throws Exception {
        VendorServer.start();
        VendorServer.reset();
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
        PayResults.await(() -> shadowOf(page.get()).peekNextStartedActivity() != null);
        assertTrue(shadowOf(page.get()).getNextStartedActivity().getDataString()
                .startsWith("alipays://platformapi/startapp?appId=20000067&url=https%3A%2F%2Fpay-api.example%2Fzfbpay%2Fsign"));

        VendorServer.set("zfbdk_signed", true);
        page.pause().resume();
        PayResults.await(() -> page.get().isFinishing());
        assertTrue(page.get().isFinishing());
        assertTrue(ShadowLog.getLogsForTag("AlipaySign").stream()
                .anyMatch(l -> l.msg.equals("sign json:{\"err_code\":0,\"err_msg\":\"签约成功\"}")));
    }

    @Test
    public void accountSettingsShowsItsPageAndBackLeavesTheLimitPageFirst() throws Exception {
        PrefsUtil.putInt(RuntimeEnvironment.getApplication(), "pay_pwd_switch", 1);
        CurrentUser.saveCookie2(new String[]{"Q=u%3D1001", "T=s%3D77"});
        ActivityController<ContainerActivity> page = open(Dispatcher.FUNCTION_ACCOUNT_SETTING);
        ViewGroup content = page.get().findViewById(android.R.id.content);
        AccountSettingMainContentView settings = (AccountSettingMainContentView) content.getChildAt(0);
        ViewGroup main = (ViewGroup) settings.getChildAt(0);
        View limitPage = settings.getChildAt(1);
        TextView limit = (TextView) ((ViewGroup) main.getChildAt(2)).getChildAt(1);
        TextView zfbdk = (TextView) ((ViewGroup) main.getChildAt(3)).getChildAt(1);
        PayResults.await(() -> limit.length() > 0 && zfbdk.length() > 0);
        assertEquals("未开启", limit.getText().toString());
        assertEquals("开通", zfbdk.getText().toString());

        main.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, limitPage.getVisibility());
        page.get().onBackPressed();
        assertEquals(View.GONE, limitPage.getVisibility());
        assertFalse(page.get().isFinishing());

        page.newIntent(new Intent().putExtra("action_code", 4010201));
        assertTrue(page.get().isFinishing());
    }
}
