/*
 * Tests AlipayDaikouPay.placeOrder against VendorServer. When a sign url comes back, it starts
 * Alipay and marks the container as signing; when the zfbdk_signed flag is on, it pays directly;
 * and an empty token is refused. The container subclass records setSigning in a one-element array,
 * and PayResults collects each outcome as a status|order|message string.
 */
package com.qihoo.gamecenter.sdk.pay.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.pay.PayResults;
import com.qihoo.gamecenter.sdk.pay.view.APayContainer;
import com.selbera.qctf.stub.VendorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayDaikouPayTest {
    private Activity activity;
    /**
     * A one-element array, so that the anonymous container subclass can write to it.
     */
    private final boolean[] signing = new boolean[1];
    private APayContainer container;

    @Before
    public void setUp() throws Exception {
        VendorServer.start();
        VendorServer.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new APayContainer(activity) {
            @Override
            public void setSigning(boolean value) {
                signing[0] = value;
            }
        };
    }

    private PayResults placeOrder(String accessToken) throws Exception {
        Intent intent = new Intent().putExtra("qihoo_user_id", "1001").putExtra("access_token", accessToken)
                .putExtra("pay_amount", "600").putExtra("app_order_id", "A-8").putExtra("product_name", "gems");
        PayResults results = new PayResults();
        new AlipayDaikouPay(container, activity, intent, results, true, "s-1").placeOrder();
        results.first();
        return results;
    }

    @Test
    public void aSignUrlStartsSigningInAlipay() throws Exception {
        PayResults.install("com.eg.android.AlipayGphone");
        PayResults results = placeOrder("tok1001");
        // The expected form is SIGNING, an order id starting with 2, and true.
        assertTrue(results.results.get(0), results.results.get(0).matches("SIGNING\\|2\\d+\\|true"));
        assertTrue(signing[0]);
        String orderId = results.results.get(0).split("\\|")[1];
        // The started intent's data is the alipays url with the encoded sign page and the order id
        // from the result appended.
        assertEquals("alipays://platformapi/startapp?appId=20000067&url=https%3A%2F%2Fpay-api.example%2Fzfbpay%2Fsign%3Forder_id%3D"
                + orderId, shadowOf(activity).getNextStartedActivity().getDataString());
        VendorServer.Request order = VendorServer.requests().get(0);
        // The first recorded request is the order, with daikou_sign "1" and the session token that
        // was passed to the constructor.
        assertEquals("1", order.param("daikou_sign"));
        assertEquals("s-1", order.param("session_token"));
    }

    @Test
    public void anOrderWithoutSigningIsUnpaidUntilPaid() throws Exception {
        VendorServer.set("zfbdk_signed", true);
        // Signed but unpaid gives FAILURE with an empty order id; once paid, it gives SUCCESS with
        // an order id and an empty message.
        assertEquals("FAILURE||支付未完成", placeOrder("tok1001").results.get(0));
        VendorServer.set("paid", true);
        assertTrue(placeOrder("tok1001").results.get(0).matches("SUCCESS\\|2\\d+\\|"));
    }

    @Test
    public void anExpiredTokenGivesTokenInvalid() throws Exception {
        assertEquals("TOKEN_INVALID||登录已失效,请重新登录", placeOrder("").results.get(0));
    }
}
