/*
 * Builds the quit screen as a dimmed vertical layout with a title and two buttons; each button
 * reports the click, answers the caller through the host ActivityContainer and finishes the
 * activity, while onBack only answers.
 */
package com.qihoo.gamecenter.sdk.support.quit.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.ActivityContainer;
import com.qihoo.gamecenter.sdk.common.stat.EventReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * The quit screen: "quit game" or "keep playing". The choice answers the caller with
 * {"quit":true} or {"quit":false} and closes the screen; Back counts as keep playing.
 */
public class QuitView extends LinearLayout {
    static final int QUIT_COLOR = 0xFF616161;
    static final int STAY_COLOR = 0xFFFB6A00;
    private final Activity activity;

    public QuitView(final Activity activity, Intent intent) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The 0xCC alpha lets the screen behind show through the dark background.
        setBackgroundColor(0xCC000000);

        TextView title = new TextView(activity);
        title.setText("确定要退出游戏吗？");
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        addView(title);

        // button() adds each button to the layout as it makes it, so keep playing sits above quit.
        Button stayButton = button("继续游戏", STAY_COLOR);
        stayButton.setOnClickListener(v -> {
            // Type 2 marks keep playing and type 1 marks quit; the answer is sent before finish
            // closes the screen.
            reportQuit(activity, 2, "继续游戏");
            answer(false);
            activity.finish();
        });
        Button quitButton = button("退出游戏", QUIT_COLOR);
        quitButton.setOnClickListener(v -> {
            reportQuit(activity, 1, "退出游戏");
            answer(true);
            activity.finish();
        });
    }

    private Button button(String text, int color) {
        Button b = new Button(activity);
        b.setText(text);
        b.setBackgroundColor(color);
        b.setTextColor(Color.WHITE);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The margins are in pixels: 48 on each side and 24 above each button.
        lp.setMargins(48, 24, 48, 0);
        addView(b, lp);
        return b;
    }

    /** Back: the player keeps playing. */
    public void onBack() {
        // This only answers; sending a report and closing the activity are left to whoever calls
        // onBack.
        answer(false);
    }

    /** Reports how the screen was left: 0 back or close, 1 quit game, 2 keep playing. */
    public void reportQuit(Activity activity, int type, String desc) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", String.valueOf(type));
        params.put("desc", desc);
        EventReporter.report(activity, "360sdk_quit_click", params);
    }

    /**
     * E.g. quit true sends the string {"quit":true}; the activity must be an ActivityContainer.
     */
    private void answer(boolean quit) {
        ((ActivityContainer) activity).execCallback("{\"quit\":" + quit + "}");
    }
}
