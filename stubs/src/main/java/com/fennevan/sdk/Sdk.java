// Stand-in for the ad SDK (com.fennevan.sdk.Sdk): plain placeholder ads, no network.
package com.fennevan.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls come on the main looper. Loads answer after LOAD_MS (or the time a test sets): loaded when the SDK was started and has fill,
 * else failed. A shown splash is a placeholder in the given container, with a "skip" button, and
 * ends with time-over after SPLASH_MS; a shown interstitial covers the activity and closes after
 * INTERSTITIAL_MS or on its "close" button. No remote config unless a test sets one.
 */
public class Sdk {
    public static final long LOAD_MS = 500;
    public static final long SPLASH_MS = 3000;
    public static final long INTERSTITIAL_MS = 5000;
    public static final int SPLASH_COLOR = 0xFF3F51B5;
    public static final int INTERSTITIAL_COLOR = 0xFF9C27B0;

    private static Sdk instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Slot> slots = new HashMap<String, Slot>();
    private boolean started;
    private boolean fill = true;
    private long loadMs = LOAD_MS;
    private JSONObject config;

    private static class Slot {
        Activity activity;
        ViewGroup container;
        SdkAdListener listener;
        boolean loaded;
    }

    public static synchronized Sdk get() {
        if (instance == null) {
            instance = new Sdk();
        }
        return instance;
    }

    public void init(Context context, Map<String, Object> appConfig) {
        started = true;
    }

    public JSONObject getConfig() {
        return config;
    }

    /** For tests: the remote config the SDK would have fetched. */
    public void setConfig(JSONObject config) {
        this.config = config;
    }

    /** For tests: how long a load takes (a slow network). */
    public void setLoadTime(long ms) {
        loadMs = ms;
    }

    /** For tests: whether the ad network has an ad to give. */
    public void setFill(boolean fill) {
        this.fill = fill;
    }

    public void loadSplash(Activity activity, final String placement, FrameLayout container, final SdkAdListener listener) {
        final Slot slot = slot(placement, activity, container, listener);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!started || !fill) {
                    listener.onSplashLoadFailed(started ? "no fill" : "sdk not initialized");
                    return;
                }
                slot.loaded = true;
                listener.onSplashLoaded();
            }
        }, loadMs);
    }

    public void showSplash(String placement) {
        final Slot slot = slots.get(placement);
        if (slot == null || !slot.loaded || slot.activity.isFinishing()) {
            return;
        }
        slot.loaded = false;
        final Runnable timeOver = new Runnable() {
            @Override
            public void run() {
                slot.listener.onSplashTimeOver();
            }
        };
        TextView ad = placeholder(slot.activity, "AD " + placement, SPLASH_COLOR);
        ad.setOnClickListener(v -> slot.listener.onSplashClicked());
        TextView skip = button(slot.activity, "skip");
        skip.setOnClickListener(v -> {
            handler.removeCallbacks(timeOver);
            slot.listener.onSplashSkip();
        });
        slot.container.addView(ad);
        slot.container.addView(skip, corner());
        handler.post(() -> slot.listener.onSplashShow());
        handler.postDelayed(timeOver, SPLASH_MS);
    }

    public void loadInterstitial(Activity activity, final String placement, final SdkAdListener listener) {
        final Slot slot = slot(placement, activity, null, listener);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!started || !fill) {
                    listener.onInterstitialLoadFailed(placement, started ? "no fill" : "sdk not initialized");
                    return;
                }
                slot.loaded = true;
                listener.onInterstitialLoaded(placement);
            }
        }, loadMs);
    }

    public void showInterstitial(final String placement) {
        final Slot slot = slots.get(placement);
        if (slot == null || !slot.loaded || slot.activity.isFinishing()) {
            return;
        }
        slot.loaded = false;
        final FrameLayout layer = new FrameLayout(slot.activity);
        TextView ad = placeholder(slot.activity, "AD " + placement, INTERSTITIAL_COLOR);
        ad.setOnClickListener(v -> slot.listener.onInterstitialClicked(placement));
        layer.addView(ad);
        final Runnable close = new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) layer.getParent()).removeView(layer);
                slot.listener.onInterstitialClosed(placement);
            }
        };
        TextView closeButton = button(slot.activity, "close");
        closeButton.setOnClickListener(v -> {
            handler.removeCallbacks(close);
            close.run();
        });
        layer.addView(closeButton, corner());
        slot.activity.addContentView(layer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        handler.post(() -> slot.listener.onInterstitialShow(placement));
        handler.postDelayed(close, INTERSTITIAL_MS);
    }

    private Slot slot(String placement, Activity activity, ViewGroup container, SdkAdListener listener) {
        Slot slot = new Slot();
        slot.activity = activity;
        slot.container = container;
        slot.listener = listener;
        slots.put(placement, slot);
        return slot;
    }

    private static TextView placeholder(Context context, String text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(color);
        view.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    private static TextView button(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0x80000000);
        view.setPadding(24, 12, 24, 12);
        return view;
    }

    private static FrameLayout.LayoutParams corner() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
    }
}
