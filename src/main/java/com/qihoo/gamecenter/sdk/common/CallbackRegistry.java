package com.qihoo.gamecenter.sdk.common;

import android.util.SparseArray;

/**
 * Callbacks waiting for an SDK screen, by the id the screen's intent carries as "callback_id".
 */
public class CallbackRegistry {
    private static final SparseArray<IDispatcherCallback> callbacks = new SparseArray<IDispatcherCallback>();
    private static int lastId;

    public static synchronized int register(IDispatcherCallback callback) {
        lastId++;
        callbacks.put(lastId, callback);
        return lastId;
    }

    /** The callback of the id, removed so that it is answered once; null when there is none. */
    public static synchronized IDispatcherCallback remove(int id) {
        IDispatcherCallback callback = callbacks.get(id);
        callbacks.remove(id);
        return callback;
    }
}
