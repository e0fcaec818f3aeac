// Stand-in for Umeng's game agent (com.umeng.analytics.game.UMGameAgent): records the calls, sends nothing.
package com.umeng.analytics.game;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class UMGameAgent {
    /** Recorded calls: "init", "startLevel 3", "onPause", ... */
    public static final List<String> calls = new ArrayList<String>();

    public static void init(Context context) {
        calls.add("init");
    }

    public static void startLevel(String level) {
        calls.add("startLevel " + level);
    }

    public static void failLevel(String level) {
        calls.add("failLevel " + level);
    }

    public static void finishLevel(String level) {
        calls.add("finishLevel " + level);
    }

    /**
     * The context is ignored and no session timing stops, unlike Umeng's agent, which pauses its
     * session statistics here.
     */
    public static void onPause(Context context) {
        calls.add("onPause");
    }

    public static void onResume(Context context) {
        calls.add("onResume");
    }
}
