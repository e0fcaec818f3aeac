// Stand-in for the ipaynow WeChat-pay plug-in (not served by any registry): every payment ends cancelled.
package com.ipaynow.wechatpay.plugin.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ipaynow.wechatpay.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.wechatpay.plugin.manager.route.impl.ReceivePayResult;

public class WechatPayPlugin {
    private static final WechatPayPlugin INSTANCE = new WechatPayPlugin();

    private ReceivePayResult receiver;

    public static WechatPayPlugin getInstance() {
        return INSTANCE;
    }

    public WechatPayPlugin init(Activity activity) {
        return this;
    }

    public WechatPayPlugin setCallResultReceiver(ReceivePayResult receiver) {
        this.receiver = receiver;
        return this;
    }

    // The answer comes on the main thread, as after the plug-in's own screen.
    public void pay(String params) {
        final ResponseParams response = new ResponseParams();
        if (TextUtils.isEmpty(params)) {
            response.respCode = "01";
            response.respMsg = "no order parameters";
        } else {
            response.respCode = "02";
            response.respMsg = "cancelled";
        }
        final ReceivePayResult target = receiver;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onIpaynowTransResult(response);
            }
        });
    }
}
