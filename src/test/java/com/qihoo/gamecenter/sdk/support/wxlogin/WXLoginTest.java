/*
 * Drives WXLoginHelper's WeChat authorization under Robolectric and collects each LoginResult
 * handed to the callback into results. setUp nulls the static currentLogin on WXLoginer so no
 * login from an earlier test carries over. The first test runs with no WeChat client installed.
 * The second test swaps the loginer's private api for a dynamic proxy and forces inited to true,
 * so a request can go out and a reply can come back through WXEntryActivity. Results are read only
 * after the main looper has been idled.
 */
package com.qihoo.gamecenter.sdk.support.wxlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.selbera.qctf.qihoo.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXLoginTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<LoginResult> results = new ArrayList<>();
    private BaseReq sent;

    @Before
    public void setUp() throws Exception {
        // currentLogin is static and private, so it survives between tests in the same JVM and can
        // only be reset by reflection.
        Field current = WXLoginer.class.getDeclaredField("currentLogin");
        current.setAccessible(true);
        current.set(null, null);
    }

    /**
     * Clears earlier results, starts one authorization and runs the main looper idle. It returns
     * the first result, or null when nothing has arrived, as when the request went out and the
     * answer is still pending.
     */
    private LoginResult auth(WXLoginHelper helper) {
        results.clear();
        helper.doWxAuth(context, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        return results.isEmpty() ? null : results.get(0);
    }

    @Test
    public void withoutWeChatItReportsMinusOne() {
        WXLoginHelper helper = new WXLoginHelper();
        helper.init(context);
        LoginResult result = auth(helper);
        // -1 is the failure code here, and the toast asks the user to install WeChat and retry; a
        // null result would fail with a NullPointerException instead.
        assertEquals(-1, result.code);
        assertEquals("未检测到微信客户端，请安装后重试~", result.toastText);
    }

    /** WeChat itself is not here: its part (accept the request, answer through WXEntryActivity) is played by a proxy. */
    @Test
    public void answerWithTheSentStateSucceedsAndAnotherStateIsRefused() throws Exception {
        WXLoginHelper helper = new WXLoginHelper();
        helper.init(context);
        WXLoginer loginer = WXLoginer.getCurrentLogin();
        IWXAPI weChat = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class},
                (proxy, method, args) -> {
                    // sendReq keeps the request so its state can be echoed back. handleIntent
                    // rebuilds a SendAuth.Resp from the intent extras and passes it to the given
                    // handler. Other boolean methods answer true, because a proxy returning null
                    // for a primitive return type throws on unboxing.
                    switch (method.getName()) {
                        case "sendReq":
                            sent = (BaseReq) args[0];
                            return true;
                        case "handleIntent":
                            ((IWXAPIEventHandler) args[1]).onResp(new SendAuth.Resp(((Intent) args[0]).getExtras()));
                            return true;
                        default:
                            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
        set(loginer, "api", weChat);
        set(loginer, "inited", true);

        // Only the request has gone out, so auth returns null, and sent now holds the SendAuth.Req
        // whose state the reply copies.
        assertNull(auth(helper));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "wx-code-1";
        // Echoing the sent state is what lets the reply be accepted; the second half of the test
        // changes only this field to show that a mismatch is refused.
        resp.state = ((SendAuth.Req) sent).state;
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        // The reply enters as WXEntryActivity's launch intent; a result code of 1 marks success
        // and carries the response with its code.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(answer)).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.get(0).code);
        assertEquals("wx-code-1", ((SendAuth.Resp) results.get(0).resp).code);

        // A new authorization gives the forged answer a pending login to hit; anything it produced
        // is dropped by the clear below.
        auth(helper);
        resp.state = "forged";
        results.clear();
        // The response goes straight to onResp without the activity, carrying a state that differs
        // from the one sent.
        loginer.onResp(resp);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, results.get(0).code);
        assertEquals("微信登录授权失败", results.get(0).toastText);
    }

    /**
     * Always looks the field up on WXLoginer, whatever the target's runtime class.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = WXLoginer.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
