/*
 * Checks the Sina Weibo bind and share tasks against the stub server. The bind check either
 * answers directly or opens a bind screen on function code 2071. That screen's web page completes
 * the bind when the user follows its link, and its back key answers null. Sharing sends text with
 * an optional picture after local checks on the file, and each check has its own negative errno.
 * Answers from the tasks land in one shared list that answer() drains one at a time.
 */
package com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.CallbackRegistry;
import com.selbera.qctf.stub.VendorServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SinaWeiboTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * Collects every answer the tasks send back. answer() removes each one as it is read.
     */
    private final List<String> answers = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        VendorServer.start();
        VendorServer.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Waits up to about 10 s while idling the main looper. It asserts there is exactly one answer,
     * then removes it so the next call starts from an empty list.
     */
    private String answer() throws Exception {
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, answers.size());
        return answers.remove(0);
    }

    private ContainerActivity bindScreen(Intent intent) {
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    /**
     * The web view is the first child of the first child of the content view.
     */
    private static WebView web(ContainerActivity activity) {
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Binds as the user does: the unbound check opens the bind screen, whose page's "bind" link the web view follows. */
    private ContainerActivity bind() throws Exception {
        // An unbound user makes the check task open the bind screen instead of answering at once.
        new CheckBindSinaWeiboTask(app).start(app, new Intent(), answers::add);
        Intent screen = null;
        // Polls for the started bind screen, idling the main looper so the task can post its
        // start.
        for (int i = 0; i < 200 && screen == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            screen = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(2071, screen.getIntExtra("function_code", 0));
        ContainerActivity activity = bindScreen(screen);
        WebView web = web(activity);
        assertEquals(screen.getStringExtra("weibo_bind_url"), shadowOf(web).getLastLoadedUrl());
        // Fetches the bind page's HTML directly from the stub server.
        String page = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        // Takes the href of the link whose text is "bind". Redirects are not followed, so its
        // Location header can be read.
        HttpURLConnection link = (HttpURLConnection) new URL(page.replaceAll("(?s).*href=\"([^\"]*)\">bind<.*", "$1")).openConnection();
        link.setInstanceFollowRedirects(false);
        // Passing the redirect target to the web view client, as if the page had navigated there,
        // completes the bind.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.getHeaderField("Location"));
        // After binding, the pending check answers with status 1.
        assertEquals("{\"errno\":0,\"errmsg\":\"ok\",\"data\":{\"status\":1}}", answer());
        return activity;
    }

    @Test
    public void checkBindAnswersBoundOrOpensTheBindScreenAndMapsItsAnswer() throws Exception {
        assertTrue(bind().isFinishing());
        // Once bound, the check answers straight away with status 1 and no bind URL.
        new CheckBindSinaWeiboTask(app).start(app, new Intent(), answers::add);
        JSONObject data = new JSONObject(answer()).getJSONObject("data");
        assertEquals(1, data.getInt("status"));
        assertFalse(data.has("bindurl"));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        new CheckBindSinaWeiboTask(app).start(app, new Intent(), answers::add);
        // Offline, the check answers errno 400.
        assertEquals(400, new JSONObject(answer()).getInt("errno"));
    }

    @Test
    public void bindScreenBackAnswersNullAndCloses() throws Exception {
        String url = "https://share.gameportal.example/11/sinaweibo/bind?appid=1";
        ContainerActivity activity = bindScreen(new Intent().putExtra("function_code", 2071).putExtra("weibo_bind_url", url)
                .putExtra("callback_id", CallbackRegistry.register(answers::add)));
        assertEquals(url, shadowOf(web(activity)).getLastLoadedUrl());
        activity.onBackPressed();
        // Going back without binding answers the string "null" and closes the screen.
        assertEquals("null", answer());
        assertTrue(activity.isFinishing());
    }

    private JSONObject share(String text, String picture) throws Exception {
        Intent intent = new Intent().putExtra("weibo_content", text).putExtra("weibo_content_pic", picture);
        new SinaWeiboShareTask(app).start(app, intent, answers::add);
        return new JSONObject(answer());
    }

    @Test
    public void shareSendsTextAndPicture() throws Exception {
        bind();
        // An empty .png file is enough for the picture to be sent.
        File png = tmp.newFile("a.png");
        JSONObject data = share("hello", png.getPath()).getJSONObject("data");
        assertEquals(1, data.getInt("status"));
        assertTrue(data.getBoolean("picture"));
        List<VendorServer.Request> sent = VendorServer.requests();
        // The share request's User-Agent starts with "GameSDK/".
        assertTrue(sent.get(sent.size() - 1).header("user-agent").startsWith("GameSDK/"));
        // Without a picture path the share still succeeds, with picture set to false.
        assertFalse(share("hello", null).getJSONObject("data").getBoolean("picture"));
    }

    @Test
    public void shareLocalChecksAnswerTheirErrnoWithoutARequest() throws Exception {
        bind();
        File big = tmp.newFile("big.jpg");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 5 × 1024 × 1024 + 1 = 5,242,881 bytes, one byte over the 5 MB limit, which must give
            // errno -2.
            f.setLength(5 * 1024 * 1024 + 1);
        }
        // Each local check has its own errno: empty text gives -1, a missing file -4, a directory
        // -5, an oversize file -2, and a .bmp file -3.
        assertEquals(-1, share("", null).getInt("errno"));
        assertEquals(-4, share("hi", tmp.getRoot() + "/none.png").getInt("errno"));
        assertEquals(-5, share("hi", tmp.newFolder("d.png").getPath()).getInt("errno"));
        assertEquals(-2, share("hi", big.getPath()).getInt("errno"));
        assertEquals(-3, share("hi", tmp.newFile("a.bmp").getPath()).getInt("errno"));
        // None of these failed shares reached the /share endpoint.
        for (VendorServer.Request r : VendorServer.requests()) {
            assertFalse(r.path.endsWith("/share"));
        }
    }
}
