/*
 * Lays out a title bar with a close button, a hidden hint line and a scrolling message list;
 * restoreList fills the list from the manager's kept messages, refreshList from a new fetch, and
 * release cuts the window off from later fetch answers and close clicks.
 */
package com.qihoo.gamecenter.sdk.support.systemmessage.ui;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.support.systemmessage.SystemMessageManager;

import java.util.List;

/** The user's system messages under a title bar with a close button. */
public class SystemMessageWindow extends LinearLayout {

    public interface CloseListener {
        void onClose();
    }

    private final Activity activity;
    private CloseListener closeListener;
    private final TextView expandHint;
    private final LinearLayout list;
    private boolean released;

    public SystemMessageWindow(Activity activity, CloseListener listener, boolean landscape) {
        super(activity);
        this.activity = activity;
        this.closeListener = listener;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        LinearLayout titleBar = new LinearLayout(activity);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(activity);
        title.setText("系统消息");
        title.setTextColor(0xFF333333);
        // Width 0 with weight 1 lets the title take the space the close button leaves.
        titleBar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(activity);
        close.setText("×");
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After release the listener is null, so the close button does nothing.
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });
        titleBar.addView(close);
        addView(titleBar);

        expandHint = new TextView(activity);
        expandHint.setTextColor(0xFF999999);
        // The hint stays hidden until setExpandMsg gives it text.
        expandHint.setVisibility(GONE);
        addView(expandHint);

        ScrollView scroll = new ScrollView(activity);
        list = new LinearLayout(activity);
        list.setOrientation(VERTICAL);
        scroll.addView(list);
        // Height 0 with weight 1 gives the scroll view whatever height the title bar and hint
        // leave.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** Shows the messages kept for the logged-in user. */
    public void restoreList() {
        show(SystemMessageManager.getInstance(activity).getMessages());
    }

    public void setExpandMsg(String msg) {
        expandHint.setText(msg);
        // A null or empty message hides the hint again.
        expandHint.setVisibility(TextUtils.isEmpty(msg) ? GONE : VISIBLE);
    }

    /** Fetches the messages again and shows them when they arrive. */
    public void refreshList() {
        SystemMessageManager.getInstance(activity).fetch(new SystemMessageManager.Listener() {
            @Override
            public void onMessages(List<SystemMessageManager.Message> messages) {
                // The fetch can finish after the window is released; the flag keeps a late answer
                // from touching its views.
                if (!released) {
                    show(messages);
                }
            }
        });
    }

    public void release() {
        // This does not stop a fetch under way; its answer is dropped by the released check
        // instead.
        released = true;
        closeListener = null;
    }

    private void show(List<SystemMessageManager.Message> messages) {
        // The list is rebuilt from scratch each time, so showing messages twice does not duplicate
        // rows, and an empty list leaves it blank.
        list.removeAllViews();
        for (SystemMessageManager.Message msg : messages) {
            TextView item = new TextView(activity);
            item.setText(msg.title + "\n" + msg.content + "\n" + msg.time);
            item.setTextColor(0xFF333333);
            item.setPadding(0, 8, 0, 8);
            list.addView(item);
        }
    }
}
