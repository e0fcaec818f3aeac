package com.qihoo.gamecenter.sdk.suspend.floatwindow;

import android.content.Context;

import com.qihoo.gamecenter.sdk.suspend.data.FloatServer;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.FloatMenuCallback;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.menu.IconMenuItem;
import com.qihoo.gamecenter.sdk.suspend.manager.FloatRequest;

import org.json.JSONObject;

/** Keeps the float info and loads the icon's menu for a request. */
public class FloatWindowManager {
    private static final FloatWindowManager instance = new FloatWindowManager();
    private FloatInfoRequest.FloatInfo floatInfo;

    public static FloatWindowManager getInstance() {
        return instance;
    }

    public void setFloatInfo(FloatInfoRequest.FloatInfo floatInfo) {
        this.floatInfo = floatInfo;
    }

    /** The callback hears the menu's entries (empty when the server gave none) on the main thread. */
    public void loadMenu(Context context, final FloatRequest request, final FloatMenuCallback callback) {
        FloatServer.load(context, "menu", new FloatServer.Answer() {
            @Override
            public void onAnswer(JSONObject data) {
                callback.onMenuConfReady(IconMenuItem.listFrom(data == null ? null : data.optJSONArray("items")),
                        request, floatInfo);
            }
        }, "pkg", request.getPackageName(), "ts", request.getTimestamp());
    }
}
