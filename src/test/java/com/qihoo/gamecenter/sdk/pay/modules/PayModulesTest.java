package com.qihoo.gamecenter.sdk.pay.modules;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.pay.PayResults;
import com.selbera.qctf.stub.VendorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
}
