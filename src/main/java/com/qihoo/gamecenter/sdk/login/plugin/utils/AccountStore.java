/*
 * Keeps the list as a JSON array string in shared preferences under its own key. Each call reads
 * the whole list anew, and a save writes it back whole.
 */
package com.qihoo.gamecenter.sdk.login.plugin.utils;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.util.PrefsUtil;

import org.json.JSONArray;

/** The accounts this device has logged in with, newest first. */
public class AccountStore {
    private static final String FILE = "qihoo_login_pre";
    private static final String KEY = "login_accounts";

    /**
     * A missing entry reads as "[]", and a corrupt one gives an empty list instead of an error.
     */
    private static JSONArray load(Context context) {
        try {
            return new JSONArray(PrefsUtil.getString(context, KEY, "[]", FILE));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static boolean hasAccount(Context context, String account) {
        JSONArray accounts = load(context);
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.optString(i).equals(account)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the account first, then copies the rest without it, so no account is stored twice:
     * saving a into [b, a] gives [a, b]. Empty accounts are ignored, and the list has no size cap.
     */
    public static void saveAccount(Context context, String account) {
        if (TextUtils.isEmpty(account)) {
            return;
        }
        JSONArray accounts = load(context);
        JSONArray saved = new JSONArray();
        saved.put(account);
        for (int i = 0; i < accounts.length(); i++) {
            if (!accounts.optString(i).equals(account)) {
                saved.put(accounts.optString(i));
            }
        }
        PrefsUtil.putString(context, KEY, saved.toString(), FILE);
    }
}
