/*
 * Extra config entries that AppConfig copies over its defaults once, when AppConfig is first
 * loaded.
 */
package com.selbera.app;

import java.util.HashMap;
import java.util.Map;

public final class SharedConfigHolder {
    public static final Map<String, Object> sharedConfig = new HashMap<String, Object>();
}
