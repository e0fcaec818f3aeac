/*
 * Collects pay results for the channel tests as "status|orderId|msg" strings, in arrival order. It
 * also gives those tests a polling wait that idles the main looper and a way to register an
 * installed package.
 */
package com.qihoo.gamecenter.sdk.pay;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a cashier gets from a channel: each call as "status|orderId|msg". */
public class PayResults implements PayFlow.PayCallback {
    public final List<String> results = new ArrayList<>();

    /**
     * Busy updates are not recorded, so they never count as a result.
     */
    public void onResult(boolean busy, String msg) {
    }

    public void onResult(PayFlow.PayStatus status, String orderId, String msg) {
        results.add(status + "|" + orderId + "|" + msg);
    }

    public void onResult(String orderId, boolean signing, String msg) {
        // Signing results record the flag in the last field, not the message.
        results.add("SIGNING|" + orderId + "|" + signing);
    }

    public String first() throws InterruptedException {
        await(() -> !results.isEmpty());
        return results.isEmpty() ? null : results.get(0);
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, about ten seconds, twice as long as the login wait;
        // it returns quietly on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Adding the package to the shadow package manager lets installed-app checks find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
