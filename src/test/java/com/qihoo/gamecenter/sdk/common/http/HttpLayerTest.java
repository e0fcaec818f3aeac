/*
 * Tests the HTTP layer against the local VendorServer stub, whose echo endpoint returns the
 * method, params, cookie and user agent it received. OkHttpExecuter wraps each answer in a JSON
 * envelope holding either content.data or an error_code, retrying failed requests and mapping
 * failures to codes. The tests also cover saving and resending login cookies, file downloads, the
 * raw HttpAgentImpl calls, and the GeneralHttpTask and HttpRequestTask pair that adds common
 * params. setUp resets the server log and clears cookies, so each test's request counts and
 * cookies start empty.
 */
package com.qihoo.gamecenter.sdk.common.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.account.PluginUser;
import com.qihoo.gamecenter.sdk.common.https.net.HttpResult;
import com.selbera.qctf.stub.VendorServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {
    private static final String ECHO = "https://api.example/echo";
    private Context ctx;

    /**
     * Resetting the stub clears its request log. Clearing cookies keeps one test's login cookies
     * out of the next test's requests.
     */
    @Before
    public void setUp() throws Exception {
        VendorServer.start();
        VendorServer.reset();
        ctx = RuntimeEnvironment.getApplication();
        CurrentUser.clearCookie();
    }

    /**
     * Unwraps the executer's envelope down to the echoed data object.
     */
    private static JSONObject got(String envelope) throws Exception {
        return new JSONObject(envelope).getJSONObject("content").getJSONObject("data");
    }

    @Test
    public void getAndPostAnswerTheEnvelope() throws Exception {
        OkHttpExecuter ex = new OkHttpExecuter(ctx);
        JSONObject get = got(ex.syncGet(ECHO + "?a=1", null));
        assertEquals("GET", get.getString("method"));
        assertEquals("1", get.getJSONObject("params").getString("a"));
        // The executer sends a user agent beginning with "GameSDK/".
        assertTrue(get.getString("user_agent").startsWith("GameSDK/"));
        HashMap form = new HashMap();
        form.put("b", 2L);
        // Form values are sent as strings, so 2L arrives as "2". Entries with an empty value are
        // left out of the request.
        form.put("empty", "");
        JSONObject post = got(ex.syncPost(ECHO, form, null)).getJSONObject("params");
        assertEquals("2", post.getString("b"));
        assertFalse(post.has("empty"));
    }

    @Test
    public void failuresAreRetriedTwiceAndMapped() throws Exception {
        // A 503 is retried twice, three requests in all, and is then mapped to error code 7.
        JSONObject env = new JSONObject(new OkHttpExecuter(ctx).syncGet("http://api.example/echo?status=503", null));
        assertEquals(7, env.getInt("error_code"));
        assertEquals(3, VendorServer.requests().size());
        // A 404 maps to error code 2, and an unreachable host maps to 8.
        assertEquals(2, new JSONObject(new OkHttpExecuter(ctx).syncGet(ECHO + "?status=404", null)).getInt("error_code"));
        assertEquals(8, new JSONObject(new OkHttpExecuter(ctx).syncGet("https://nowhere.example/", null)).getInt("error_code"));
    }

    @Test
    public void aKeyDecryptsTheContent() throws Exception {
        // Passing the key the server encrypted with lets the executer decrypt the content back
        // into the echo JSON.
        assertEquals("/echo", got(new OkHttpExecuter(ctx).syncGet(ECHO + "?deskey=k1234567", "k1234567")).getString("path"));
    }

    @Test
    public void loginCookiesAreSavedAndSentAgain() throws Exception {
        // The encoded set_cookie value asks the stub to send two cookies: "Q=q1; path=/" and
        // "T=t1; HttpOnly".
        new OkHttpExecuter(ctx).syncGet(ECHO + "?set_cookie=Q%3Dq1%3B%20path%3D%2F%7CT%3Dt1%3B%20HttpOnly", null);
        // Only the name=value parts are saved, and the next request sends them back in its cookie
        // header.
        assertEquals("Q=q1;T=t1;", PluginUser.getCookie());
        assertEquals("Q=q1;T=t1;", got(new OkHttpExecuter(ctx).syncGet(ECHO, null)).getString("cookie"));
    }

    @Test
    public void downloadSavesTheFileAndReusesItWhenAsked() throws Exception {
        String path = new File(ctx.getFilesDir(), "dl/echo.json").getPath();
        // The first download fetches the body, writes it to the given path and returns that path.
        assertEquals(path, OkHttpExecuter.download(ECHO + "?f=1", path, false));
        assertTrue(new String(Files.readAllBytes(new File(path).toPath())).contains("\"f\":\"1\""));
        // With reuse requested and the file already present, the path is returned without a new
        // request, so the server logs only one.
        assertEquals(path, OkHttpExecuter.download(ECHO + "?f=2", path, true));
        assertEquals(1, VendorServer.requests().size());
    }

    @Test
    public void downloadOfAnErrorPageIsNoFile() throws Exception {
        File file = new File(ctx.getFilesDir(), "dl/missing.json");
        // An error status returns null and leaves neither the target file nor its .temp file
        // behind.
        assertNull(OkHttpExecuter.download(ECHO + "?status=404", file.getPath(), false));
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".temp").exists());
    }

    @Test
    public void agentAnswersRawBodiesAndSplitsCookies() throws Exception {
        // parseLoginCookie splits on ";" and keeps the leading space of later pieces. splitCookies
        // returns null for an empty string.
        assertArrayEquals(new String[]{"a=1", " b=2"}, HttpAgentImpl.parseLoginCookie("a=1; b=2;"));
        assertNull(HttpAgentImpl.splitCookies(""));
        HttpImageAgent agent = HttpAgentImpl.getInstance(ctx);
        // postForm returns the server's raw body rather than the executer's envelope, and it sends
        // the given cookie string.
        JSONObject raw = new JSONObject(agent.postForm(ECHO, null, "Q=q2;T=t2;"));
        assertEquals("Q=q2;T=t2;", raw.getJSONObject("data").getString("cookie"));
        // postWithParams sends the query-string text as form fields in a POST.
        raw = new JSONObject(agent.postWithParams(null, ECHO, "x=1&y=2", null)).getJSONObject("data");
        assertEquals("POST", raw.getString("method"));
        assertEquals("2", raw.getJSONObject("params").getString("y"));
    }

    @Test
    public void generalTaskAddsCommonParamsAndRequestTaskDeliversIt() throws Exception {
        HashMap params = new HashMap();
        params.put("channel", "mine");
        // request merges the caller's params with the common ones, and a caller-supplied value
        // such as channel is kept.
        HttpResult r = new GeneralHttpTask(ctx, null).request(ECHO, params, "t");
        JSONObject sent = new JSONObject(r.data).getJSONObject("params");
        assertEquals(0, r.errorCode);
        assertEquals("mine", sent.getString("channel"));
        // The app key and the device and system params are added without the caller supplying
        // them.
        assertEquals("demo_app_key_0001", sent.getString("appkey"));
        for (String key : new String[]{"m1", "m2", "nt", "sdkver", "pname", "os", "model"}) {
            assertTrue(key, sent.has(key));
        }
        final HttpResult[] delivered = new HttpResult[1];
        HashMap z = new HashMap();
        z.put("z", "9");
        // HttpRequestTask runs the same request asynchronously and hands the result to the
        // GeneralHttpTask callback.
        new HttpRequestTask(ctx, ECHO, "t", new GeneralHttpTask(ctx, res -> delivered[0] = res)).execute(z);
        // Polls up to about 5 seconds, idling the main looper so the result delivery can run.
        for (int i = 0; i < 500 && delivered[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("9", new JSONObject(delivered[0].data).getJSONObject("params").getString("z"));
    }
}
