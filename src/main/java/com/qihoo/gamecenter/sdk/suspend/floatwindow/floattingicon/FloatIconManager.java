/*
 * Keeps one floating icon per activity in the activity's content view, with a menu built from the
 * server's items plus a final "more" entry. Tapping the icon toggles the menu. An item row hides
 * the menu and either shows the float window with the float info's entries or opens the item's
 * page through that window. Text and visibility are stored on the manager so a later show applies
 * them, and show and destroy each remove the previous icon and hide its window.
 */
package com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.suspend.floatwindow.FloatInfoRequest;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.FloatWindow;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.menu.IconMenuItem;
import com.selbera.qctf.qihoo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The floating icon over one activity's content. Tapping it opens or closes its menu: the menu's
 * entries open their pages, "more" opens the float window with the float info's entries. For no
 * activity there is one manager that shows nothing.
 */
public class FloatIconManager {
    /**
     * Weak keys let a collected activity drop its manager; get is synchronized because WeakHashMap
     * is not thread-safe.
     */
    private static final Map<Activity, FloatIconManager> managers = new WeakHashMap<Activity, FloatIconManager>();
    /**
     * Returned for a null activity; its show returns at once, and its other calls only touch its
     * own fields.
     */
    private static final FloatIconManager none = new FloatIconManager(null);

    private final Activity activity;
    private View root;
    private FloatWindow window;
    private String text = "";
    private boolean visible = true;

    private FloatIconManager(Activity activity) {
        this.activity = activity;
    }

    public static synchronized FloatIconManager get(Activity activity) {
        if (activity == null) {
            return none;
        }
        FloatIconManager manager = managers.get(activity);
        if (manager == null) {
            manager = new FloatIconManager(activity);
            managers.put(activity, manager);
        }
        return manager;
    }

    public void show(List items, IconMenuItem more, FloatWindow floatWindow, final FloatInfoRequest.FloatInfo info) {
        if (activity == null) {
            return;
        }
        // Removes the icon from an earlier show so that calling show again does not stack two
        // icons.
        destroy();
        window = floatWindow != null ? floatWindow : new FloatWindow(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        root = LayoutInflater.from(activity).inflate(R.layout.suspend_float_icon, content, false);
        final TextView icon = root.findViewById(R.id.suspend_float_icon);
        final ViewGroup menu = root.findViewById(R.id.suspend_float_menu);
        icon.setText(text);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu opens when it is hidden or gone, and the icon's selected state mirrors
                // it.
                boolean open = menu.getVisibility() != View.VISIBLE;
                menu.setVisibility(open ? View.VISIBLE : View.GONE);
                icon.setSelected(open);
            }
        });
        // A copy, so adding more leaves the caller's list unchanged; with two server items the
        // menu shows three rows, with more last.
        List entries = new ArrayList(items);
        entries.add(more);
        for (Object o : entries) {
            final IconMenuItem item = (IconMenuItem) o;
            TextView entry = (TextView) LayoutInflater.from(activity).inflate(R.layout.suspend_menu_entry, menu, false);
            entry.setText(item.title);
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.setVisibility(View.GONE);
                    icon.setSelected(false);
                    if (item.showMore) {
                        // With no float info, or no items in it, the window opens empty rather
                        // than failing.
                        window.show(activity, info != null && info.items != null ? info.items : new ArrayList());
                    } else {
                        window.open(item);
                    }
                }
            });
            menu.addView(entry);
        }
        // Applies a setVisible call made before this icon existed.
        root.setVisibility(visible ? View.VISIBLE : View.GONE);
        content.addView(root);
    }

    public void setText(String text) {
        this.text = text;
        if (root != null) {
            ((TextView) root.findViewById(R.id.suspend_float_icon)).setText(text);
        }
    }

    /** Also applies to an icon shown later. */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (root != null) {
            root.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Removes the icon and its float window. */
    public void destroy() {
        if (root != null && root.getParent() != null) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        root = null;
        if (window != null) {
            window.hide();
        }
    }
}
