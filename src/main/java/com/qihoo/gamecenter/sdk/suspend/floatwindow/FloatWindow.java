/*
 * Builds a panel of entry rows into the activity's content view. A row or the close button removes
 * the panel, and a row then starts the web page screen with the entry's url. show always removes
 * any earlier panel first, so one instance has at most one panel on screen.
 */
package com.qihoo.gamecenter.sdk.suspend.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.menu.IconMenuItem;
import com.selbera.qctf.qihoo.R;

import java.util.List;

/**
 * The float window: a panel over the game listing entries; an entry, like a menu entry of the
 * icon, opens its page in the SDK's web page screen.
 */
public class FloatWindow {
    /**
     * Sent as the "function_code" extra on every intent that open builds.
     */
    static final int FUNCTION_WEB_PAGE = 2049;
    private final Context context;
    private View panel;

    public FloatWindow(Context context) {
        // The application context lets open start the screen after the showing activity is gone,
        // which is why open adds FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
    }

    public void show(Activity activity, List items) {
        hide();
        ViewGroup content = activity.findViewById(android.R.id.content);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Not attached yet; the panel is added to the content only at the end of show, after its
        // rows and listeners are set.
        panel = inflater.inflate(R.layout.suspend_float_window, content, false);
        ViewGroup list = panel.findViewById(R.id.suspend_window_items);
        for (Object o : items) {
            final IconMenuItem item = (IconMenuItem) o;
            TextView entry = (TextView) inflater.inflate(R.layout.suspend_menu_entry, list, false);
            entry.setText(item.title);
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides first so the panel is already gone when the page screen opens.
                    hide();
                    open(item);
                }
            });
            list.addView(entry);
        }
        panel.findViewById(R.id.suspend_window_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        content.addView(panel);
    }

    public void hide() {
        if (panel != null && panel.getParent() != null) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
        panel = null;
    }

    public void open(IconMenuItem item) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.qihoo.gamecenter.sdk.activity.ContainerActivity");
        intent.putExtra("function_code", FUNCTION_WEB_PAGE);
        intent.putExtra("page_url", item.url);
        intent.putExtra("page_from", "floaticon");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
