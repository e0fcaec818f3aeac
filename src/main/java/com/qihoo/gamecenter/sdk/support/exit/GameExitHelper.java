/*
 * Times how long the quit screen lives: the start time is taken when watch is called, and an
 * application-wide lifecycle callback reports the span once that activity is destroyed.
 */
package com.qihoo.gamecenter.sdk.support.exit;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.qihoo.gamecenter.sdk.common.stat.EventReporter;

/**
 * Watches the quit screen and reports, when it closes, how long it was shown.
 */
public class GameExitHelper {

    public static void watch(final Activity quitScreen) {
        // elapsedRealtime does not jump when the wall clock is changed; e.g. 10000 at watch and
        // 13500 at destroy reports shown_ms "3500".
        final long shownAt = SystemClock.elapsedRealtime();
        final Application app = quitScreen.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                // Every activity of the app passes through this callback, so the identity check
                // skips the others.
                if (activity != quitScreen) {
                    return;
                }
                // Unregistering before the report makes it fire once, and the application no
                // longer holds the screen after it closes.
                app.unregisterActivityLifecycleCallbacks(this);
                EventReporter.report(activity, "360sdk_quit_close", EventReporter.buildParam("shown_ms",
                        String.valueOf(SystemClock.elapsedRealtime() - shownAt)));
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }
}
