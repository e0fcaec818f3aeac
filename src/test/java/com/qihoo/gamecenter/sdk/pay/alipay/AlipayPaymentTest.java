/*
 * Checks AlipayPayment and ValueLoadTask against the stub vendor server. Each pay call sends an
 * order URL built by PayHelper and waits for the first PayResults entry. The cases are an order
 * that is created but left unpaid, an amount the server refuses, and an answer that holds neither
 * an order nor an error.
 */
package com.qihoo.gamecenter.sdk.pay.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.http.HttpCallback;
import com.qihoo.gamecenter.sdk.common.res.StringRes;
import com.qihoo.gamecenter.sdk.pay.PayResults;
import com.qihoo.gamecenter.sdk.pay.order.PayHelper;
import com.selbera.qctf.stub.VendorServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayPaymentTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        VendorServer.start();
        // The stub server is reset so values set by other tests, such as the Weixin channel type,
        // do not carry over.
        VendorServer.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // the cashier's order URL
    static String orderUrl(Activity activity, String bankCode, String amount) {
        // Fixed user, token, app order id and product mean only the bank code and amount change
        // between tests.
        Intent intent = new Intent().putExtra("qihoo_user_id", "1001").putExtra("access_token", "tok1001")
                .putExtra("pay_amount", amount).putExtra("app_order_id", "A-7").putExtra("product_name", "gems")
                .putExtra("bank_code", bankCode);
        return PayHelper.buildPayUrl(activity, intent, false);
    }

    @Test
    public void payFetchesTheOrderAndAsksAlipayWhichLeavesItUnpaid() throws Exception {
        AlipayPayment payment = new AlipayPayment();
        PayResults results = new PayResults();
        // Amount 600 passes ordering, but the payment step ends unpaid, reported as FAILURE with
        // an empty order id and the retry text.
        payment.pay(activity, orderUrl(activity, "ALIPAY", "600"), results);
        String retry = StringRes.getString(StringRes.StringKey.retry_for_recharge_order);
        assertEquals("FAILURE||" + retry, results.first());
        // The order id is all digits and starts with 2, and the pay data must quote that same id
        // as out_trade_no.
        assertTrue(payment.orderId, payment.orderId.matches("2\\d+"));
        assertTrue(payment.payData.contains("out_trade_no=\"" + payment.orderId + "\""));
        // paying is false again once the result has been delivered.
        assertFalse(payment.paying);
    }

    @Test
    public void aRefusedOrderGivesOrderFailure() throws Exception {
        PayResults results = new PayResults();
        // Amount "0" is refused at the order step, and the server's message is passed on as an
        // ORDER_FAILURE.
        new AlipayPayment().pay(activity, orderUrl(activity, "ALIPAY", "0"), results);
        assertEquals("ORDER_FAILURE||金额错误", results.first());
    }

    @Test
    public void anAnswerWithoutOrderOrErrorGivesOrderFailure() throws Exception {
        PayResults results = new PayResults();
        // The echo endpoint answers with neither an order nor an error, which falls back to a
        // general ORDER_FAILURE message.
        new AlipayPayment().pay(activity, "https://pay-api.example/echo", results);
        assertEquals("ORDER_FAILURE||下单失败", results.first());
    }

    @Test
    public void valueLoadTaskHandsTheAnswerOfTheUrlToItsCallback() throws Exception {
        final String[] answer = new String[1];
        new ValueLoadTask(activity, new HttpCallback() {
            @Override
            public void onResult(int code, String text, JSONObject json) {
                answer[0] = code + ":" + text;
            }
        }).execute("https://pay-api.example/weixin/wap.html?order_id=42");
        // ValueLoadTask runs in the background, so the test waits for the callback before checking
        // the code and the page text.
        PayResults.await(() -> answer[0] != null);
        assertEquals("0:<html><body>订单 42 未支付</body></html>", answer[0]);
    }
}
