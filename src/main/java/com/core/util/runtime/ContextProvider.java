/*
 * Gets the Application by reflection on the static ActivityThread.currentApplication, so invoke
 * takes null; any failure gives null.
 */
package com.core.util.runtime;

import android.content.Context;

/**
 * The running application, asked of the framework.
 */
public class ContextProvider {

    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
