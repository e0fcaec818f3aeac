/*
 * Classifies an account string as email, phone number or other. Email is matched with a regular
 * expression, and phone with a trim, prefix and digit check.
 */
package com.qihoo.gamecenter.sdk.common.account;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class AccountValidator {

    /**
     * Email is tested before phone. The result is 1, 2 or 4, and any exception also gives 4.
     */
    public static int checkAccountType(String user) {
        int ret;
        try {
            if (isEmail(user)) {
                ret = 1;

            } else if (isPhone(user)) {
                ret = 2;

            } else {
                ret = 4;
            }
        } catch (Exception e) {
            ret = 4;
        }
        return ret;
    }

    /**
     * Null input gives null. Otherwise the string is trimmed, one leading +86 is dropped, and
     * exactly 11 digits starting with 1 must remain. So "+8610000000000" gives "10000000000",
     * while "+86 10000000000" gives null because the space comes after the trim.
     */
    public static  String normalizePhone(String phoneString) {
        String normalized = null;
        if (phoneString != null) {

            String tmp = phoneString.trim();


            if (tmp.startsWith("+86")) {
                tmp = tmp.substring("+86".length());
            }

            if (tmp.length() == 11 && tmp.charAt(0) == '1' && isAllDigits(tmp)) {
                normalized = tmp;
            }
        }

        return normalized;
    }

    public static boolean isAllDigits(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isPhone(String phone) {
        return !TextUtils.isEmpty(normalizePhone(phone));
    }

    public static boolean isEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        return Pattern.matches("^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w{2,3}){1,3})$", email);
    }
}
