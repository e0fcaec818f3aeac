/*
 * Drives the mobile pay-password verifier against the stub vendor server and records the status
 * its callback reports. The cases cover a correct password, a wrong one, a lockout after repeated
 * wrong tries, a user with no password, and missing login cookies.
 */
package com.qihoo.gamecenter.sdk.pay.password;

import static com.zentero.qcoinpay.QcoinTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.pay.PayFlow;
import com.selbera.qctf.stub.VendorServer;
import com.zentero.qcoinpay.QcoinTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobilePwdVerifierTest {
    /**
     * Written by the callback. The await in verify reads these fields until the status is set.
     */
    private PayFlow.PayStatus status;
    private String message;

    private void verify(String qid, String pwd) throws Exception {
        // The status is cleared before each call so the wait below sees only this call's answer
        // and not the previous one.
        status = null;
        Intent intent = new Intent().putExtra("pay_pwd", pwd).putExtra("qihoo_user_id", qid);
        new MobilePwdVerifier(RuntimeEnvironment.getApplication()).verify(intent, new PayFlow.StatusCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStatus(PayFlow.PayStatus payStatus, String orderId, String msg) {
                status = payStatus;
                message = msg;
            }
        });
        // Blocks until the callback has reported a status. The verifier answers asynchronously.
        await(() -> status != null);
    }

    @Test
    public void successGivesTheTokenAndEachFailureItsStatus() throws Exception {
        QcoinTestSupport.login("1001");
        // Stores user 1001's mobile pay password on the stub server, so the verifier has a value
        // to compare against.
        VendorServer.set("qcoin_mobile_pwd:1001", "258037");
        verify("1001", "258037");
        assertEquals(PayFlow.PayStatus.VERIFY_MOBILE_PAY_PWD_SUCCESS, status);
        // On success the message carries a token beginning with "mpt" instead of an error text.
        assertTrue(message.startsWith("mpt"));

        verify("1001", "111222");
        assertEquals(PayFlow.PayStatus.MOBILE_PAY_PWD_ERROR, status);
        verify("1001", "111222");
        verify("1001", "111222");
        // The third wrong password in a row turns the plain error status into the locked status.
        assertEquals(PayFlow.PayStatus.MOBILE_PAY_PWD_ERROR_LOCK, status);

        // User 1002 has no stored password, so the verifier reports that no password is set.
        verify("1002", "258037");
        assertEquals(PayFlow.PayStatus.NO_MOBILE_PAY_PWD, status);
    }

    @Test
    public void withoutStoredCookiesItReportsAnError() throws Exception {
        QcoinTestSupport.login("1001");
        // The user stays logged in but has no cookies. The verifier then reports LOCERROR rather
        // than checking the password.
        CurrentUser.clearCookie();
        verify("1001", "258037");
        assertEquals(PayFlow.PayStatus.LOCERROR, status);
    }
}
