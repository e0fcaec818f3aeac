// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer): no engine, it
// records what the activity hands it and paints a placeholder game screen.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen is green while the player runs and grey while it is paused. Calls made to the player
 * are kept in calls ("resume", "pause", "key 4", ...); messages sent to the game in messages
 * ("BackController.TryBackToMain()").
 */
public class UnityPlayer extends FrameLayout {
    public static final int RUNNING_COLOR = 0xFF2E7D32;
    public static final int PAUSED_COLOR = 0xFF616161;
    public static final List<String> messages = new ArrayList<String>();

    public final List<String> calls = new ArrayList<String>();

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(PAUSED_COLOR);
        TextView title = new TextView(context);
        title.setText("GAME");
        title.setTextColor(Color.WHITE);
        title.setTextSize(32);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public static void UnitySendMessage(String gameObject, String method, String arg) {
        messages.add(gameObject + "." + method + "(" + arg + ")");
    }

    public boolean injectEvent(KeyEvent event) {
        calls.add("key " + event.getKeyCode());
        return true;
    }

    public boolean injectEvent(MotionEvent event) {
        calls.add("motion " + event.getActionMasked());
        return true;
    }

    public void configurationChanged(Configuration config) {
        calls.add("configurationChanged");
    }

    public void windowFocusChanged(boolean hasFocus) {
        calls.add("windowFocusChanged " + hasFocus);
    }

    public void lowMemory() {
        calls.add("lowMemory");
    }

    public void start() {
        calls.add("start");
    }

    public void resume() {
        calls.add("resume");
        setBackgroundColor(RUNNING_COLOR);
    }

    public void pause() {
        calls.add("pause");
        setBackgroundColor(PAUSED_COLOR);
    }

    public void stop() {
        calls.add("stop");
    }

    public void destroy() {
        calls.add("destroy");
    }
}
