/*
 * Shared fixture for the pay tests. login resets VendorServer and stores the QID, token and
 * cookies; payIntent and payByCard build a standard order; escrow passes a task's DES key over;
 * last returns the newest request. An instance is the callback itself and implements both the task
 * ResultCallback and HttpCallback, so either kind of task writes into the same fields. await
 * blocks the test until one of the onResult methods has run.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.http.HttpCallback;
import com.qihoo.gamecenter.sdk.common.task.TaskCallbacks;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginState;
import com.selbera.qctf.stub.VendorServer;

import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** A logged-in user, the stand-in server, and a callback that a test can wait for. */
public class Tasks<T> extends HttpCallback implements TaskCallbacks.ResultCallback<T> {
    public static final String QID = "10086";
    public static final String TOKEN = "tok42";

    /**
     * Stays -100 until an answer comes; tests compare it with 0 for success.
     */
    public int what = -100;
    public String msg;
    public T result;
    public JSONObject json;
    /**
     * volatile, because onResult may run on another thread while await polls this flag on the test
     * thread.
     */
    private volatile boolean done;

    public static Context login() throws Exception {
        // reset clears the requests and values that earlier tests recorded.
        VendorServer.start();
        VendorServer.reset();
        Context context = RuntimeEnvironment.getApplication();
        LoginState.saveQid(context, QID);
        LoginState.setToken(TOKEN);
        CurrentUser.saveCookie(new String[]{"Q=qv1; path=/", "T=tv2; path=/"});
        return context;
    }

    public static Intent payIntent() {
        return new Intent().putExtra("qihoo_user_id", QID).putExtra("access_token", TOKEN)
                .putExtra("app_order_id", "A100").putExtra("pay_amount", "600").putExtra("product_name", "金币");
    }

    /** A card payment of 6 yuan (coupon CP1) with a new card, which the server binds to the user. */
    public static CreditCardPayTask.CreditCardPayResult payByCard(Context ctx, String card) throws Exception {
        Tasks<CreditCardPayTask.CreditCardPayResult> cb = new Tasks<>();
        // The order carries amount "600" and coupon "CP1" in the param list, and order_source "0"
        // is added to the intent.
        new CreditCardPayTask(ctx, false, cb, payIntent().putExtra("order_source", "0")).execute(card, "张三",
                "110101199001011234", "2812", "123", "600", "13800138000", "ICBC", "0102", "11", "1100", "5", "", "CP1", "100", "", "");
        return cb.await().result;
    }

    /** Hands the request's DES key to the stand-in, as the vendor's server unwraps it from k. */
    public static Map escrow(Map form, String encryptKey, String cryptKey) {
        // encryptKey wins when both keys are set; cryptKey is used only when encryptKey is null.
        VendorServer.set("deskey", encryptKey != null ? encryptKey : cryptKey);
        return form;
    }

    public static VendorServer.Request last() {
        java.util.List<VendorServer.Request> all = VendorServer.requests();
        // Returns null when no request has been recorded.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Override
    public void onResult(int what, String msg, T result) {
        this.what = what;
        this.msg = msg;
        this.result = result;
        done = true;
    }

    @Override
    public void onResult(int code, String text, JSONObject json) {
        this.what = code;
        this.msg = text;
        this.json = json;
        done = true;
    }

    public Tasks<T> await() throws Exception {
        // The wait is capped at 20 seconds from now.
        long end = System.currentTimeMillis() + 20000;
        while (!done && System.currentTimeMillis() < end) {
            // Each pass idles the main looper so that callbacks posted to it run, then sleeps 10
            // ms to let background work go on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If done was never set, the test fails with "no answer" instead of reading empty fields.
        if (!done) {
            throw new AssertionError("no answer");
        }
        return this;
    }
}
