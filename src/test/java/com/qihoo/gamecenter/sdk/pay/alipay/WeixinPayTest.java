/*
 * Checks how WeixinPay.requestOrder routes an order by the channel type the stub server returns.
 * With no installed package it fails before any request is sent. IPAY_WEIXIN and NOW_WEIXIN_SDK
 * end in different failure messages. HEEPAY_WEIXIN and IPAY_WEIXIN_WAP give no result but set the
 * static order ids on APayContainer, and the WAP case also starts a web page.
 */
package com.qihoo.gamecenter.sdk.pay.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.util.PrefsUtil;
import com.qihoo.gamecenter.sdk.pay.PayResults;
import com.qihoo.gamecenter.sdk.pay.view.APayContainer;
import com.selbera.qctf.stub.VendorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeixinPayTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        VendorServer.start();
        VendorServer.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The order ids are static and the assertions wait for them to become non-null, so they
        // must be cleared before each test.
        APayContainer.wapOrderId = null;
        APayContainer.heepayOrderId = null;
    }

    private PayResults pay(String channelType) {
        // The stub server answers with this channel type, which decides the branch WeixinPay
        // takes.
        VendorServer.set("weixin_channel", channelType);
        PayResults results = new PayResults();
        new WeixinPay().requestOrder(activity, AlipayPaymentTest.orderUrl(activity, "WEIXIN", "600"), results);
        return results;
    }

    @Test
    public void withoutTheWeChatAppItSaysSo() throws Exception {
        PayResults results = pay("IPAY_WEIXIN");
        assertEquals("FAILURE||未安装微信客户端", results.results.get(0));
        // The missing-app failure happens before ordering, so the stub server sees no requests.
        assertTrue(VendorServer.requests().isEmpty());
    }

    @Test
    public void eachChannelTypeGoesToItsProvider() throws Exception {
        // Installing the package lets the remaining cases go past the app check.
        PayResults.install("com.tencent.mm");
        assertEquals("FAILURE||cancelled", pay("IPAY_WEIXIN").first());
        assertEquals("FAILURE||支付取消", pay("NOW_WEIXIN_SDK").first());

        PayResults heepay = pay("HEEPAY_WEIXIN");
        PayResults.await(() -> APayContainer.heepayOrderId != null);
        assertTrue(APayContainer.heepayOrderId.matches("2\\d+"));
        assertTrue(heepay.results.isEmpty());
        // The HEEPAY branch reports no result and starts no activity; only the order id shows that
        // it ran.
        assertNull(shadowOf(activity).getNextStartedActivity());

        PayResults wap = pay("IPAY_WEIXIN_WAP");
        PayResults.await(() -> APayContainer.wapOrderId != null);
        assertTrue(wap.results.isEmpty());
        // The WAP branch sets the weixin_wap_pay preference before starting the page.
        assertTrue(PrefsUtil.getBoolean(activity, "weixin_wap_pay", false));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.qihoo.gamecenter.sdk.activity.ContainerActivity", page.getComponent().getClassName());
        // The page opens in ContainerActivity with function code 263, the same code used for the
        // agreement page.
        assertEquals(263, page.getIntExtra("function_code", 0));
        assertEquals("https://pay-api.example/weixin/wap.html?order_id=" + APayContainer.wapOrderId,
                page.getStringExtra("WEBVIEW_LAYER_EXTRA_URL"));
    }
}
