/*
 * Answers the prefetch without any network call: it builds an errno 0 answer that echoes qid and
 * landscape and posts it to the main looper; context is not read.
 */
package com.qihoo.gamecenter.sdk.support.prefetch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import org.json.JSONObject;

/** The after-login prefetch: answers the caller, on the main thread, for whom it was started. */
public class PrefetchFlow {

    public static void start(Context context, final String qid, final boolean landscape, final IDispatcherCallback callback) {
        DebugLog.debug("PrefetchFlow", "prefetch for ", qid, " landscape=", landscape);
        // With no callback there is no one to answer, so nothing is posted, though the debug line
        // is still written.
        if (callback == null) {
            return;
        }
        // Posting means the callback runs after start returns, even when start is called on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String answer = null;
                try {
                    JSONObject data = new JSONObject();
                    data.put("qid", qid);
                    data.put("landscape", landscape);
                    JSONObject json = new JSONObject();
                    json.put("errno", 0);
                    json.put("errmsg", "ok");
                    json.put("data", data);
                    answer = json.toString();
                } catch (Exception e) {
                    DebugLog.error("PrefetchFlow", "", e);
                }
                // E.g. qid "123" and landscape true give errno 0, errmsg "ok" and data holding qid
                // "123" and landscape true; if building fails, the callback gets null.
                callback.onFinished(answer);
            }
        });
    }
}
