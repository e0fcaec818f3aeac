/*
 * Receives the menu entries loaded for a request, together with that request and the current float
 * info.
 */
package com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon;

import com.qihoo.gamecenter.sdk.suspend.floatwindow.FloatInfoRequest;
import com.qihoo.gamecenter.sdk.suspend.manager.FloatRequest;

import java.util.List;

public interface FloatMenuCallback {
    void onMenuConfReady(List menuItems, FloatRequest request, FloatInfoRequest.FloatInfo fi);
}
