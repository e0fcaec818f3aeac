// Stand-in for the keep-alive ("deamon") SDK (android.deamon.sdk.Sdk): records that it was started.
package android.deamon.sdk;

import android.content.Context;

public class Sdk {
    private static Context started;

    public static void init(Context context) {
        started = context;
    }

    /** The context it was started with, or null. */
    public static Context startedWith() {
        return started;
    }
}
