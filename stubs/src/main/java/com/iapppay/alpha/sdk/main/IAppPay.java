// Stand-in for the iapppay WeChat-pay SDK (not served by any registry): every payment ends cancelled.
package com.iapppay.alpha.sdk.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.iapppay.alpha.interfaces.callback.IPayResultCallback;

public class IAppPay {
    private static String appId;

    public static void init(Activity activity, String id, String unused) {
        appId = id;
    }

    // params: "transid=<id>&appid=<id>". The answer comes on the main thread, as after the SDK's
    // own screen: 0 would be paid, anything else is not.
    public static void startPay(Activity activity, String params, int type, final IPayResultCallback callback) {
        final String info = appId == null ? "not initialized" : "cancelled";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onPayResult(-1, null, info);
            }
        });
    }
}
