/*
 * Drives the bank-card tasks (card number check, card payment, pay confirmation, verify-code
 * request and unbind) against VendorServer and checks what each one hands to its callback. Each
 * test logs in through Tasks.login, runs a task with a Tasks callback, and blocks on await until
 * the callback fires. Most tasks are subclassed anonymously so that getPostParams passes the
 * task's DES key to VendorServer through Tasks.escrow; the form itself is returned unchanged.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.qihoo.gamecenter.sdk.pay.config.CreditConfig;
import com.qihoo.gamecenter.sdk.pay.data.BankCardInfo;
import com.selbera.qctf.stub.VendorServer;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankCardTasksTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Login also resets VendorServer, so every test starts with no recorded requests and no
        // stored cards or flags.
        ctx = Tasks.login();
    }

    @Test
    public void checkCardNumGivesTheBankOfTheNumberSent() throws Exception {
        Tasks<CheckCardNumTask.CheckCardNumResult> cb = new Tasks<>();
        // The override hooks the point where the form is built and hands over encryptKey, or
        // cryptKey when encryptKey is null, so VendorServer holds the key of this very request.
        new CheckCardNumTask(ctx, cb) {
            @Override
            protected Map getPostParams(Context c, String... p) {
                return Tasks.escrow(super.getPostParams(c, p), encryptKey, cryptKey);
            }
        }.execute(Tasks.QID, Tasks.TOKEN, "4367421234567890");
        // await idles the main looper until onResult runs, and throws after 20 seconds without an
        // answer.
        cb.await();
        assertTrue(cb.result.isSuccess());
        assertEquals("credit", cb.result.getBankCardInfo().getCardType());
        assertEquals("7890", cb.result.getBankCardInfo().getCardLastNo());
        assertEquals("VISA", cb.result.getBankCardInfo().getBank());
        assertEquals(500000, cb.result.getBankCardInfo().getMaxMoney());
    }

    @Test
    public void creditCardPayCreatesASignedOrderAwaitingTheSmsCode() throws Exception {
        CreditCardPayTask.CreditCardPayResult result = Tasks.payByCard(ctx, "6222021234567890");
        assertTrue(result.isSuccess());
        assertTrue(result.isNeedSendSms());
        assertEquals(60, result.getRetryInterval());
        VendorServer.Request sent = Tasks.last();
        assertEquals("/internal/mobile_pay.json", sent.path);
        // Only the length of the sign is checked, not its value.
        assertEquals(32, sent.param("sign").length());
        assertEquals("CP1", sent.param("coupon_code"));
        assertEquals("6222021234567890", new JSONObject(sent.param("quick_info")).getString("card_no"));
    }

    @Test
    public void confirmPayAnswersUnpaidUntilPaid() throws Exception {
        // The same order is confirmed twice: with the paid flag off the task reports failure, and
        // with it on it reports success; the order id comes back in both cases.
        for (boolean paid : new boolean[]{false, true}) {
            VendorServer.set("paid", paid);
            Tasks<BankCardConfirmPayTask.ConfirmPayResult> cb = new Tasks<>();
            new BankCardConfirmPayTask(ctx, Tasks.payIntent(), cb) {
                @Override
                protected Map getPostParams(Context c, String... p) {
                    return Tasks.escrow(super.getPostParams(c, p), encryptKey, cryptKey);
                }
            }.execute("O77", "123456", "");
            cb.await();
            assertEquals(paid, cb.result.isSuccess());
            assertEquals("O77", cb.result.getOrderId());
        }
    }

    @Test
    public void missingParamsFailWithoutARequest() throws Exception {
        Tasks<Object> cb = new Tasks<>();
        // Only one of the three params is passed and no escrow hook is set, so the task must end
        // on its own with a nonzero what, no result and no recorded request.
        new BankCardConfirmPayTask(ctx, Tasks.payIntent(), cb).execute("O77");
        cb.await();
        assertTrue(cb.what != 0);
        assertNull(cb.result);
        assertTrue(VendorServer.requests().isEmpty());
    }

    @Test
    public void getVerifyCodeSavesTheResendInterval() throws Exception {
        Tasks<GetVerifyCodeTask.VerifyResult> cb = new Tasks<>();
        new GetVerifyCodeTask(ctx, Tasks.payIntent(), cb) {
            @Override
            protected Map getPostParams(Context c, String... p) {
                return Tasks.escrow(super.getPostParams(c, p), encryptKey, cryptKey);
            }
        }.execute("O88", "13800138000");
        cb.await();
        assertEquals(0, cb.result.getErrorCode());
        // getInterval reads back a value the task saved for this order id; the range (55, 60]
        // allows for time passing between the save and the read.
        long wait = GetVerifyCodeTask.VerifyResult.getInterval("O88");
        assertTrue(wait > 55 && wait <= 60);
    }

    @Test
    public void unbindRemovesTheCardOnce() throws Exception {
        // The card payment makes VendorServer bind the card to the user, so there is exactly one
        // card to unbind.
        Tasks.payByCard(ctx, "6222021234567890");
        Tasks<Object> cards = new Tasks<>();
        // queryBindCards fills CreditConfig's bound-card list, and the first entry's bind id is
        // taken from it.
        CreditConfig.queryBindCards(ctx, Tasks.QID, "1", "check", cards);
        cards.await();
        String bindId = ((BankCardInfo) CreditConfig.getBindCards().get(0)).getBindId();
        // The same bind id is unbound twice: the first call succeeds and the second fails because
        // the card is already gone.
        for (boolean first : new boolean[]{true, false}) {
            Tasks<UnbindCreditCardTask.UnbindResult> cb = new Tasks<>();
            new UnbindCreditCardTask(ctx, cb) {
                @Override
                protected Map getPostParams(Context c, String... p) {
                    return Tasks.escrow(super.getPostParams(c, p), encryptKey, cryptKey);
                }
            }.execute(Tasks.QID, Tasks.TOKEN, bindId, "6222");
            cb.await();
            assertEquals(first, cb.result.isSuccess());
        }
    }
}
