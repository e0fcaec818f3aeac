/*
 * Helpers used by the Q-coin tests. login points CurrentUser at a qid and resets the VendorServer.
 * await and lastRequest observe what the server did, and find locates views by visible text, with
 * click and press built on it. Each click idles the main looper, so its effects are visible to the
 * next lookup. await alternates real sleeps with looper idling, because server answers need
 * wall-clock time while UI updates wait on the main looper.
 */
package com.zentero.qcoinpay;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.selbera.qctf.stub.VendorServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

// Shared steps of the Q-coin tests: a logged-in user, waiting for the server, finding and pressing views.
public class QcoinTestSupport {

    public static void login(String qid) throws Exception {
        VendorServer.start();
        VendorServer.reset();
        CurrentUser.setQid(qid);
        CurrentUser.setLoginAccount("user" + qid);
        // For qid "1001" the cookie string is "Q=qq1001;T=tt1001", and the account name "user1001"
        // is what the pay screen shows.
        CurrentUser.storeCookies("Q=qq" + qid + ";T=tt" + qid);
    }

    public static void await(BooleanSupplier condition) throws Exception {
        // 250 rounds of 20 ms give the 5 s named in the message, and a condition that is already
        // true skips the loop entirely.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // Checked once more so that a condition met during the last round still passes.
        assertTrue("condition not met in 5 s", condition.getAsBoolean());
    }

    public static VendorServer.Request lastRequest(String path) {
        List<VendorServer.Request> seen = VendorServer.requests();
        // Scans from the newest request, so after repeated calls to a path the latest one is
        // returned; null means the path was never requested.
        for (int i = seen.size() - 1; i >= 0; i--) {
            if (seen.get(i).path.endsWith(path)) {
                return seen.get(i);
            }
        }
        return null;
    }

    // The last shown view whose text, hint or content description is the given text.
    public static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        View found = null;
        // isShown() requires the view and every ancestor to be visible and attached, and the match
        // on description, text or hint is exact.
        if (view.isShown() && (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint()))))) {
            found = view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = find(((ViewGroup) view).getChildAt(i), text);
                // A match further on in depth-first order replaces an earlier one, so a child
                // beats its parent and the last match in the tree wins.
                found = child != null ? child : found;
            }
        }
        return found;
    }

    public static void click(Activity activity, String text) {
        // When no view matches, find returns null and this throws NullPointerException, which
        // fails the test.
        find(activity, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    // Presses the digits on the secure keyboard that is shown.
    public static void press(Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            // Each digit is clicked as the key whose label is that one character, so "258037"
            // means six clicks.
            click(activity, String.valueOf(c));
        }
    }

    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the root must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The PNG goes to target/ under the working directory; mkdirs does nothing if the folder
        // already exists.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
