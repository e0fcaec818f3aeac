// Stand-in for Umeng's event agent (com.umeng.analytics.MobclickAgent): records the events, sends nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    public enum PageMode {
        AUTO, MANUAL
    }

    public static PageMode pageMode;
    /** Recorded events: "id params value". */
    public static final List<String> events = new ArrayList<String>();

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> params, int value) {
        events.add(eventId + " " + params + " " + value);
    }
}
