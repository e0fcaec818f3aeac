package com.qihoo.gamecenter.sdk.support.systemmessage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.support.utils.FeedClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Fetches the logged-in user's system messages (the login cookies identify the user) and keeps them. */
public class SystemMessageManager {

    static final String MESSAGE_URL = "https://support.vendor.example/sysmsg/list";
    private static SystemMessageManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile List<Message> messages = new ArrayList<Message>();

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

    public static synchronized SystemMessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new SystemMessageManager();
        }
        return instance;
    }

    public void fetchNewMessages() {
        fetch(null);
    }

    public List<Message> getMessages() {
        return messages;
    }

    /** Fetches in the background; the listener, if any, gets the kept list on the main thread. */
    public void fetch(final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Message> fetched = parse(FeedClient.get(MESSAGE_URL, true));
                if (fetched != null) {
                    messages = fetched;
                }
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMessages(messages);
                        }
                    });
                }
            }
        }).start();
    }

    private static List<Message> parse(String answer) {
        try {
            JSONObject json = new JSONObject(answer);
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
                msg.time = item.optString("time");
                result.add(msg);
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
