/*
 * Saves an activity's requested orientation, then forces sensor landscape or portrait; restore
 * puts the saved value back. Only the latest call's activity and orientation are kept.
 */
package com.qihoo.gamecenter.sdk.support.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import java.lang.ref.WeakReference;

public class OrientationUtil {
    /**
     * Held weakly so a finished activity is not kept alive; restore does nothing once it has been
     * collected.
     */
    private static WeakReference<Activity> changed;
    private static int previous = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /** Turns the activity to landscape or portrait; restore() turns the last one back. */
    public static void setOrientation(boolean landscape, Activity activity) {
        if (activity == null) {
            return;
        }
        changed = new WeakReference<Activity>(activity);
        // A second call before restore overwrites this, so restore then returns to the first
        // call's forced orientation rather than the original one.
        previous = activity.getRequestedOrientation();
        activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public static void restore() {
        Activity activity = changed == null ? null : changed.get();
        if (activity != null) {
            activity.setRequestedOrientation(previous);
        }
        changed = null;
    }
}
