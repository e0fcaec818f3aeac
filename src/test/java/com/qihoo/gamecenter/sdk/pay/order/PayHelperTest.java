/*
 * Tests the pay helper's static entry points: how it builds signed gateway URLs, how it starts the
 * pay, customer-service and menu screens, and how it formats result text as JSON. A separate check
 * covers the timing reporter's stat parameters.
 */
package com.qihoo.gamecenter.sdk.pay.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.qihoo.gamecenter.sdk.pay.bankcard.Tasks;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PayHelperTest {

    @Test
    public void buildPayUrlSignsTheOrderForItsGateway() throws Exception {
        // The bank code picks the gateway, and the coupon id comes back in the URL as the
        // coupon_code query parameter.
        Intent intent = Tasks.payIntent().putExtra("bank_code", "ALIPAY").putExtra("coupon_id", "CP1");
        Uri url = Uri.parse(PayHelper.buildPayUrl(Tasks.login(), intent, false));
        assertEquals("/internal/mobile_pay.json", url.getPath());
        assertEquals("CP1", url.getQueryParameter("coupon_code"));
        // Only the signature's length of 32 characters is checked, not its value.
        assertEquals(32, url.getQueryParameter("sign").length());
        // Without a user id in the intent, the helper switches to the free-way endpoint, and that
        // URL carries an m2_id parameter instead.
        intent.removeExtra("qihoo_user_id");
        url = Uri.parse(PayHelper.buildPayUrl(Tasks.login(), intent, false));
        assertEquals("/simple/free_way_pay.json", url.getPath());
        assertTrue(url.getQueryParameter("m2_id") != null);
    }

    @Test
    public void startPagesCloneTheIntentWithTheirFunctionCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent src = Tasks.payIntent();
        ShadowActivity shadow = shadowOf(activity);
        PayHelper.startPayActivity(activity, src);
        ShadowActivity.IntentForResult pay = shadow.getNextStartedActivityForResult();
        // Each page uses its own request code: 108 for pay and 107 for customer service. The pay
        // intent also carries function code 1032.
        assertEquals(108, pay.requestCode);
        assertEquals(1032, pay.intent.getIntExtra("function_code", 0));
        PayHelper.startCustomerService(activity, src, "2");
        ShadowActivity.IntentForResult service = shadow.getNextStartedActivityForResult();
        assertEquals(107, service.requestCode);
        // The tab argument is passed as the string "2" and arrives in the started intent as the
        // int 2.
        assertEquals(2, service.intent.getIntExtra("custom_service_default_tab", 0));
        PayHelper.startMenuPage(activity, src, "coupon");
        Intent menu = shadow.getNextStartedActivity();
        assertEquals("coupon", menu.getStringExtra("checked_menu"));
        assertTrue(menu.getBooleanExtra("is_in_sdk_call", false));
        // The source intent has no function_code afterwards, so each start works on a copy and
        // leaves the caller's intent untouched.
        assertFalse(src.hasExtra("function_code"));
    }

    @Test
    public void resultTextWrapsTheCodeAndItsText() throws Exception {
        // The result text is a JSON object with error_code and error_msg, where the message is
        // looked up from the code.
        JSONObject ok = new JSONObject(PayHelper.getResultText(0));
        assertEquals(0, ok.getInt("error_code"));
        assertEquals("支付成功", ok.getString("error_msg"));
        assertEquals("token已失效", new JSONObject(PayHelper.getResultText(4010201)).getString("error_msg"));
        // A code with no known text, such as 99, falls back to the unknown-error message.
        assertEquals("未知错误", new JSONObject(PayHelper.getResultText(99)).getString("error_msg"));
    }

    @Test
    public void timingReporterGivesUiAndElapsedTime() throws Exception {
        // The timer is reset first so that t measures only the time since this line, which is
        // expected to be under 5000 ms.
        TimingReporter.resetTimer();
        JSONObject st = new JSONObject(TimingReporter.buildStatParams("3"));
        assertEquals("3", st.getString("ui"));
        assertTrue(st.getLong("t") >= 0 && st.getLong("t") < 5000);
        // The UI-only parameters carry the ui field but never the elapsed time.
        assertFalse(new JSONObject(TimingReporter.buildUiParams("3")).has("t"));
    }
}
