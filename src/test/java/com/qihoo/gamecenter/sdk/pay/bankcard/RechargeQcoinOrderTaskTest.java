/*
 * Tests RechargeQcoinOrderTask, which creates a qcoin recharge order for user 1001 from an
 * Activity and reports through a PayCallback. The recharge helper resets code, builds an intent
 * with amount 600 and app_ext_2 w1, and calls createRechargeOrder; the tests then wait until code
 * is no longer 0.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import static com.zentero.qcoinpay.QcoinTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.pay.order.PayCallback;
import com.selbera.qctf.stub.VendorServer;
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
public class RechargeQcoinOrderTaskTest {
    private Activity host;
    private int code;
    private String tradeId;

    @Before
    public void setUp() throws Exception {
        QcoinTestSupport.login("1001");
        host = Robolectric.setupActivity(Activity.class);
    }

    private void recharge() throws Exception {
        // code is cleared so that the await after each call waits for that call's answer and not
        // for the previous one.
        code = 0;
        Intent order = new Intent().putExtra("qihoo_user_id", "1001").putExtra("amount", "600").putExtra("app_ext_2", "w1");
        RechargeQcoinOrderTask task = new RechargeQcoinOrderTask(host, order);
        task.setCallback(new PayCallback() {
            @Override
            public void onPayResult(int resultCode, String data, String trade) {
                code = resultCode;
                tradeId = trade;
            }
        });
        task.createRechargeOrder();
    }

    @Test
    public void theOrderAnswersByBroadcastWithTheTradeId() throws Exception {
        recharge();
        // While unpaid, the callback gets 65314 and a trade id starting with "QR", and app_ext_2
        // was sent to create_order.json as wares_id.
        await(() -> code != 0);
        assertEquals(65314, code);
        assertEquals("QR", tradeId.substring(0, 2));
        assertEquals("w1", QcoinTestSupport.lastRequest("create_order.json").param("wares_id"));

        // Once the paid flag is set, the same recharge answers 65313.
        VendorServer.set("paid", true);
        recharge();
        await(() -> code != 0);
        assertEquals(65313, code);
    }

    @Test
    public void withoutCookiesItShowsItsToast() throws Exception {
        // With no cookies, the task shows its toast and sends no create_order.json request; the
        // toast is checked at once, with no await.
        CurrentUser.clearCookie();
        recharge();
        assertEquals("信息获取失败", ShadowToast.getTextOfLatestToast());
        assertNull(QcoinTestSupport.lastRequest("create_order.json"));
    }
}
