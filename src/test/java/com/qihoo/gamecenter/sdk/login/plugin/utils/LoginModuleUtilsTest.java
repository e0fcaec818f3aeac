/*
 * Checks LoginUtils and LoginModuleUtils. It covers which URL each login type builds, the error
 * text chosen for each errno, and the signed query with its rkey and signid. It also covers
 * starting ContainerActivity for web pages and the callback answer when that screen is left with
 * back. The last test reads the URL each screen's WebView loaded and fetches it from the stub
 * server to see the expected page.
 */
package com.qihoo.gamecenter.sdk.login.plugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.util.KeyEncoder;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginParams;
import com.qihoo.gamecenter.sdk.login.plugin.request.LoginUtils;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils.NameValuePair;
import com.selbera.qctf.stub.VendorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class LoginModuleUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loginUrlsAndErrorMessages() {
        LoginParams params = new LoginParams(2, "dave");
        params.setPassword("pw");
        // Password login (type 2) maps to UserIntf.login and puts the password straight into the
        // query.
        Uri url = Uri.parse(LoginUtils.getLoginUrl(context, params, null));
        assertEquals("UserIntf.login", url.getQueryParameter("method"));
        assertEquals("pw", url.getQueryParameter("password"));
        params.setLoginType(3);
        // Token login (type 3) with no token set yields no URL at all, so callers must handle
        // null.
        assertNull(LoginUtils.getLoginUrl(context, params, null));
        params.setToken("tk");
        assertEquals("CommonAccount.mobileLoginByToken", Uri.parse(LoginUtils.getLoginUrl(context, params, null)).getQueryParameter("method"));
        // The account is appended last with its space percent-encoded as %20.
        assertTrue(LoginUtils.getFindPwdUrl(context, "a b").endsWith("&account=a%20b"));

        // Errno 5009 always gives its fixed message and ignores the server text.
        assertEquals("密码错误", LoginUtils.getLoginErrMsg(5009, "x"));
        // For 1020400 the server text wins when present, and the fixed message is used only when
        // that text is empty.
        assertEquals("server text", LoginUtils.getLoginErrMsg(1020400, "server text"));
        assertEquals("验证码错误次数过多，请稍后再试", LoginUtils.getLoginErrMsg(1020400, ""));
        // An errno with no message of its own and empty server text falls back to a general
        // message.
        assertEquals("账号或密码错误", LoginUtils.getLoginErrMsg(777, ""));
    }

    @Test
    public void signedQueryCarriesTheWrappedKeyAndEncryptedSign() {
        List<NameValuePair> plain = new ArrayList<>();
        plain.add(new NameValuePair("appid", "1"));
        List<NameValuePair> signed = new ArrayList<>();
        signed.add(new NameValuePair("mid", "m1"));
        String key = "k1234567";
        // The signed list is passed for both of the last two list arguments, and the DES key comes
        // last.
        Uri url = Uri.parse(LoginModuleUtils.buildQueryString("https://h.example/p?", plain, signed, signed, key));
        assertEquals("1", url.getQueryParameter("appid"));
        // As with CryptoUtils, rkey is the KeyEncoder-wrapped key in Base64, and encoding the
        // decoded bytes restores it.
        assertEquals(key, new String(KeyEncoder.encode(Base64.decode(url.getQueryParameter("rkey"), 0))));
        String sign = LoginModuleUtils.decryptBase64Des(url.getQueryParameter("signid"), key);
        // The decrypted signid starts with sign= and ends with the signed pair, so the signed
        // values follow the sign.
        assertTrue(sign, sign.startsWith("sign=") && sign.endsWith("&mid=m1"));
        // encryptDesBase64 and decryptDesBase64 form their own pair, separate from
        // decryptBase64Des.
        assertEquals("hi", LoginModuleUtils.decryptDesBase64(LoginModuleUtils.encryptDesBase64("hi", key), key));
        // decryptBase64Des passes text that is already JSON through unchanged.
        assertEquals("{\"a\":1}", LoginModuleUtils.decryptBase64Des("{\"a\":1}", key));
    }

    @Test
    public void webPagesOpenInTheContainerAndItAnswersTheCallback() {
        Activity game = Robolectric.setupActivity(Activity.class);
        LoginModuleUtils.openUserAgreement(game, false);
        Intent agreement = shadowOf(game).getNextStartedActivity();
        // The agreement opens in the container with function code 263 and its page URL in the
        // WEBVIEW_LAYER_EXTRA_URL extra.
        assertEquals(263, agreement.getIntExtra("function_code", 0));
        assertEquals("http://game-portal.example/htmlpage/prod_use_agreement.html", agreement.getStringExtra("WEBVIEW_LAYER_EXTRA_URL"));
        LoginModuleUtils.openWebUrl(game, "http://game-portal.example/x.html");
        // openWebUrl uses a different extra, page_url, for the address.
        assertEquals("http://game-portal.example/x.html", shadowOf(game).getNextStartedActivity().getStringExtra("page_url"));

        final String[] answer = {"none"};
        // The single-element array lets the lambda record the answer, and "none" shows whether the
        // callback ran at all.
        LoginModuleUtils.invokeSdkActivity(game, agreement, data -> answer[0] = data);
        ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // Leaving the container with back must answer the callback with null and finish the
        // screen.
        container.onBackPressed();
        assertNull(answer[0]);
        assertTrue(container.isFinishing());
    }

    private static WebView web(View v) {
        // Searches depth-first, children before the view itself, and returns the first WebView
        // found or null when there is none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView found = web(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return v instanceof WebView ? (WebView) v : null;
    }

    @Test
    public void agreementExperiencePlanAndFindPasswordPagesLoadInTheirScreens() throws Exception {
        VendorServer.start();
        Activity game = Robolectric.setupActivity(Activity.class);
        LoginModuleUtils.openUserAgreement(game, false);
        LoginModuleUtils.openExperiencePlan(game, false);
        // The find-password page for dave is opened last, so it is the first screen read back.
        LoginModuleUtils.openWebUrl(game, LoginUtils.getFindPwdUrl(game, "dave"));
        // the last screen started comes first
        for (String shown : new String[]{"of dave", "/htmlpage/ue_plan.html", "/htmlpage/prod_use_agreement.html"}) {
            ContainerActivity screen = Robolectric.buildActivity(ContainerActivity.class, shadowOf(game).getNextStartedActivity())
                    .setup().windowFocusChanged(true).get();
            String url = shadowOf(web(screen.getWindow().getDecorView())).getLastLoadedUrl();
            // The shadow WebView only records the URL, so the page is fetched directly to check
            // its status, content type and text.
            try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                assertEquals(200, page.code());
                assertTrue(page.header("Content-Type").startsWith("text/html"));
                assertTrue(page.body().string().contains(shown));
            }
        }
    }
}
