/*
 * Builds the app-wide config map: fixed defaults for name, orientation, flavor, version and
 * package, then SharedConfigHolder's entries laid over them.
 */
package com.selbera.base;

import com.selbera.app.SharedConfigHolder;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {

    protected static Map<String, Object> sConfigBase = new HashMap<String, Object>() {
        {
            put("appName", "汽车塔防");
            put("debuggable", false);
            put("isPortrait", true);
            put("lcClassName", "qctf");
            put("flavor", "qihoo");
            put("versionCode", 120);
            put("packageName", "com.selbera.qctf.qihoo");
            put("useLocalCfg", false);
            putAll(SharedConfigHolder.sharedConfig);
        }
    };

    public static Map<String, Object> getConfig(){
        // Returns the live map rather than a copy, so every caller shares and can change the same
        // entries.
        return sConfigBase;
    }

}
