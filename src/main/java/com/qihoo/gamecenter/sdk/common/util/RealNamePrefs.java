package com.qihoo.gamecenter.sdk.common.util;

import android.content.Context;

/**
 * Per user (qid): the real-name status the anti-addiction service last reported (0 = not
 * verified) and whether the real-name screen has been shown.
 */
public class RealNamePrefs {
    private static final String FILE = "qihoo_realname_pre";

    public static void saveStatus(Context context, int status, String qid) {
        PrefsUtil.putString(context, "status_" + qid, String.valueOf(status), FILE);
    }

    /** True when the stored status says the user is verified. */
    public static boolean checkStatus(Context context, String qid) {
        String status = PrefsUtil.getString(context, "status_" + qid, "0", FILE);
        return !"0".equals(status);
    }

    public static boolean isShown(Context context, String qid) {
        return "1".equals(PrefsUtil.getString(context, "shown_" + qid, "0", FILE));
    }

    public static void setShown(Context context, boolean shown, String qid) {
        PrefsUtil.putString(context, "shown_" + qid, shown ? "1" : "0", FILE);
    }
}
