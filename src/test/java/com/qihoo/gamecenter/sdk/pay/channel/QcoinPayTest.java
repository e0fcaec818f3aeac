/*
 * Tests how QcoinPay.placeOrder maps server answers to PayFlow statuses, and that with
 * qcoin_pwd_switch on it starts QcoinActivity. placeOrder clears status, builds a 600-amount order
 * for user 1001, and waits until the PayCallback reports a status; only the status overload of the
 * three records anything.
 */
package com.qihoo.gamecenter.sdk.pay.channel;

import static com.zentero.qcoinpay.QcoinTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.util.PrefsUtil;
import com.qihoo.gamecenter.sdk.pay.PayFlow;
import com.selbera.qctf.stub.VendorServer;
import com.zentero.qcoinpay.QcoinActivity;
import com.zentero.qcoinpay.QcoinTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QcoinPayTest {
    private PayFlow.PayStatus status;
    private String orderId;

    private void placeOrder(Activity host, String accessToken) throws Exception {
        // Clearing status makes the await below wait for this order's answer.
        status = null;
        Intent pay = new Intent().putExtra("qihoo_user_id", "1001").putExtra("access_token", accessToken)
                .putExtra("pay_amount", "600").putExtra("qihoo_amount", "5").putExtra("app_order_id", "g1");
        new QcoinPay(host, pay, new PayFlow.PayCallback() {
            @Override
            public void onResult(boolean busy, String msg) {
            }

            @Override
            public void onResult(PayFlow.PayStatus payStatus, String order, String msg) {
                status = payStatus;
                orderId = order;
            }

            @Override
            public void onResult(String order, boolean signing, String msg) {
            }
        }).placeOrder();
        await(() -> status != null);
    }

    @Test
    public void errorCodesGiveTheirStatusAndARecordOpensTheQcoinScreen() throws Exception {
        QcoinTestSupport.login("1001");
        Activity host = Robolectric.setupActivity(Activity.class);
        placeOrder(host, "at1001");
        // Token "at1001" gives ORDER_FAILURE, a null token gives TOKEN_INVALID, and the qt_expired
        // flag gives QT_INVALID.
        assertEquals(PayFlow.PayStatus.ORDER_FAILURE, status);
        placeOrder(host, null);
        assertEquals(PayFlow.PayStatus.TOKEN_INVALID, status);
        VendorServer.set("qt_expired", true);
        placeOrder(host, "at1001");
        assertEquals(PayFlow.PayStatus.QT_INVALID, status);

        // reset clears qt_expired before the password-switch case.
        VendorServer.reset();
        // With qcoin_pwd_switch at 1, the order stays ONGOING and QcoinActivity starts for result
        // with request code 2, carrying "t" plus the order id as its token.
        PrefsUtil.putInt(host, "qcoin_pwd_switch", 1);
        placeOrder(host, "at1001");
        assertEquals(PayFlow.PayStatus.ONGOING, status);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        assertEquals(QcoinActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("t" + orderId, started.intent.getStringExtra("token"));
    }
}
