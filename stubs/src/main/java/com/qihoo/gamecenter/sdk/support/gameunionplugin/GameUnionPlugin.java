// Stand-in for the vendor's game-union plug-in app, which is not installed here: it takes no URL.
package com.qihoo.gamecenter.sdk.support.gameunionplugin;

import android.app.Activity;

public class GameUnionPlugin {

    /** True when the plug-in app opened the url itself; with no plug-in app there is nothing to open it. */
    public static boolean loadUrl(Activity activity, String url) {
        return false;
    }
}
