/*
 * Reads ad and price settings from Sdk's remote JSON config, falling back to built-in values when
 * it is absent.
 */
package com.selbera.base;

import com.fennevan.sdk.Sdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Config {

    private static Map<String, Integer> sPrice = new HashMap<String, Integer>() {
        {
            put("钻石10个", 100);
            put("钻石60个", 500);
            put("钻石150个", 1000);
        }
    };

    public static boolean isAdEnabled() {
        return true;
    }

    public static int getAdInterval() {
        if (Sdk.get().getConfig() != null) {
            // optInt also yields 30 when the key is missing or not a number.
            return Sdk.get().getConfig().optInt("ad_interval", 30);
        }

        return 30;
    }

    public static int getPrice(String itemName) {
        if (Sdk.get().getConfig() != null) {
            JSONObject prices = Sdk.get().getConfig().optJSONObject("price");
            if (prices != null && prices.has(itemName)) {
                return prices.optInt(itemName, 100);
            }
        }
        // Local fallback, reached when there is no config or no price entry for itemName; itemName
        // must then be a key of sPrice. Example: a remote price of 200 for the first key wins over
        // the local 100.
        return sPrice.get(itemName);
    }
}
