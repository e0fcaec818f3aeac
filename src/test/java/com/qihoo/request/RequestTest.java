/*
 * Sends JsonRequest and EncryptedRequest to an echo path on VendorServer and reads the parameters
 * echoed back under data.params in the response body. callback stores the single RequestResult in
 * a one-slot array, which the lambda can assign. sent polls for it for up to about five seconds.
 */
package com.qihoo.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.qihoo.request.model.RequestCallback;
import com.qihoo.request.model.RequestResult;
import com.selbera.qctf.stub.VendorServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private final RequestResult[] got = new RequestResult[1];
    private final RequestCallback callback = r -> got[0] = r;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        VendorServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private JSONObject sent() throws Exception {
        for (int i = 0; i < 500 && got[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If no result arrived within the wait, got[0] is null and this throws.
        return new JSONObject(got[0].data).getJSONObject("data").getJSONObject("params");
    }

    @Test
    public void jsonRequestPostsCommonParamsAndReadsErrno() throws Exception {
        // The suffix values come back as the result's errno 7 and errmsg "bad", so those fields
        // are read from the reply.
        HashMap suffix = new HashMap();
        suffix.put("errno", "7");
        suffix.put("errmsg", "bad");
        HashMap params = new HashMap();
        params.put("x", "1");
        assertTrue(new JsonRequest().sendRequest(activity, "https://api.example/echo", suffix, params, callback));
        JSONObject sent = sent();
        assertEquals(7, got[0].errno);
        assertEquals("bad", got[0].errmsg);
        assertEquals("1", sent.getString("x"));
        // Besides x, the request carries the common appid and pname parameters.
        assertEquals("100000001", sent.getString("appid"));
        assertEquals(activity.getPackageName(), sent.getString("pname"));
    }

    @Test
    public void encryptedRequestPostsOnlyKeyAndData() throws Exception {
        // The plain query q=1 must not show up as a parameter; only k and d are posted, and both
        // are non-empty.
        assertTrue(new EncryptedRequest().send(activity, "https://api.example/echo", null, new StringBuilder("q=1"), callback));
        JSONObject sent = sent();
        assertEquals(0, got[0].errno);
        assertFalse(sent.getString("k").isEmpty());
        assertFalse(sent.getString("d").isEmpty());
        assertFalse(sent.has("q"));
    }
}
