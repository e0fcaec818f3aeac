/*
 * Keeps system messages per user qid in a concurrent map: fetch downloads and parses on a new
 * thread, files the list under the qid read when the fetch began and posts the listener to the
 * main looper, while getMessages reads the entry of whoever is logged in at that moment.
 */
package com.qihoo.gamecenter.sdk.support.systemmessage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.support.utils.FeedClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Fetches the logged-in user's system messages (the login cookies identify the user) and keeps them per user. */
public class SystemMessageManager {

    static final String MESSAGE_URL = "https://support.vendor.example/sysmsg/list";
    private static SystemMessageManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by String.valueOf of the qid; each successful fetch replaces a user's entry whole.
     */
    private final Map<String, List<Message>> messages = new ConcurrentHashMap<String, List<Message>>();

    public static class Message {
        public String title;
        public String content;
        public String time;
    }

    public interface Listener {
        void onMessages(List<Message> messages);
    }

    private SystemMessageManager() {
    }

    /**
     * The context is not used; every caller gets the same instance.
     */
    public static synchronized SystemMessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new SystemMessageManager();
        }
        return instance;
    }

    public void fetchNewMessages() {
        fetch(null);
    }

    /** The messages kept for the logged-in user (none if they were fetched for another user). */
    public List<Message> getMessages() {
        List<Message> kept = messages.get(String.valueOf(CurrentUser.getQid()));
        // Returns the kept list itself, or a new empty list when nothing is kept for this user.
        return kept == null ? new ArrayList<Message>() : kept;
    }

    /** Fetches in the background; the listener, if any, gets the logged-in user's kept list on the main thread. */
    public void fetch(final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read before the request, so if the user changes during the fetch, the result is
                // filed under the earlier qid.
                String qid = String.valueOf(CurrentUser.getQid());
                List<Message> fetched = parse(FeedClient.get(MESSAGE_URL, true));
                // A failed fetch keeps the earlier list, and the listener is still called with it.
                if (fetched != null) {
                    messages.put(qid, fetched);
                }
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // getMessages runs on the main thread when the post runs, so it
                            // reflects the user logged in then.
                            listener.onMessages(getMessages());
                        }
                    });
                }
            }
        }).start();
    }

    private static List<Message> parse(String answer) {
        try {
            JSONObject json = new JSONObject(answer);
            // A missing errno reads as -1 and counts as failure.
            if (json.optInt("errno", -1) != 0) {
                return null;
            }
            JSONArray list = json.getJSONObject("data").getJSONArray("messages");
            List<Message> result = new ArrayList<Message>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Message msg = new Message();
                msg.title = item.optString("title");
                msg.content = item.optString("content");
                // time is taken as epoch milliseconds and formatted in the device's time zone; a
                // missing time reads as 0.
                msg.time = DateFormat.format("yyyy-MM-dd HH:mm", item.optLong("time")).toString();
                result.add(msg);
            }
            return result;
        } catch (Exception e) {
            // Any parse error, even in one item, discards the whole answer.
            return null;
        }
    }
}
