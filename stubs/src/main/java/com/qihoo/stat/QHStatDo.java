// Stand-in for the vendor's stats SDK (com.qihoo.stat.QHStatDo): events go to the log, nothing is sent.
package com.qihoo.stat;

import android.util.Log;

import java.util.Map;

public class QHStatDo {
    static final String TAG = "QHStat";
    private static String qid;

    public static void set360Qid(String qid, String appKey) {
        QHStatDo.qid = qid;
    }

    public static void event(String eventId, Map<String, String> params) {
        Log.i(TAG, eventId + " qid=" + qid + (params == null ? "" : " " + params));
    }
}
