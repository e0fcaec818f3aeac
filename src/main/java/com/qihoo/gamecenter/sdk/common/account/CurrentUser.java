/*
 * Keeps the signed-in user's profile in static fields shared by the whole process. The login
 * cookie is held outside those fields: it is encrypted with cryptPassword and handed to
 * QHSdkJNI.setData_So, then read back through getData_So and decrypted. Most text setters turn
 * empty strings into null. setPhone also updates phoneBound and, for login type 2, loginAccount.
 * fetchUserPhone asks SecInfoRequest for the bound phone and email and retries through a shared
 * counter. Reads decrypt with whatever cryptPassword holds at that moment, so a cookie written
 * before initCryptKey changes the key is read back with a different key.
 */
package com.qihoo.gamecenter.sdk.common.account;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.http.HttpCallback;
import com.qihoo.gamecenter.sdk.common.http.SecInfoRequest;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.jni.QHSdkJNI;

import org.json.JSONObject;

public class CurrentUser {
    private static String accessToken;
    private static String bindEmail;
    private static String bindPhone;
    /**
     * Key passed to AppInfoUtil.encrypt and decrypt for the stored cookie; initCryptKey replaces
     * the initial value.
     */
    private static String cryptPassword;
    private static boolean emailVerified;
    /**
     * Attempts made in the current fetchUserPhone cycle; it is set back to 0 when the cycle gives
     * up or when resetRetry runs.
     */
    private static int getUserPhoneRetry;
    private static String loginAccount;
    private static int loginType;
    private static String nickname;
    private static boolean phoneBound;
    private static String pendingName;
    private static String phone;
    private static String qid;
    private static String secEmail;
    private static HttpCallback secInfoListener;
    private static boolean authenticated;
    private static boolean mobileVerified;
    private static boolean secureFlag;
    private static String userName;

    public interface PhoneFetchCallback {
        void onPhoneFetched(String username);

        void onRetryExhausted();
    }

    static {
        pendingName = "";
        accessToken = "";
        cryptPassword = "CHANGEME";
    }

    /**
     * Returns the profile fields to their signed-out values. emailVerified, authenticated,
     * mobileVerified, the retry counter, cryptPassword and the stored cookie are left as they are,
     * so clearCookie and resetRetry must be called separately.
     */
    public static void resetState() {
        loginAccount = null;
        loginType = -1;
        qid = null;
        userName = null;
        secEmail = null;
        phoneBound = false;
        phone = null;
        nickname = null;
        pendingName = "";
        accessToken = "";
        bindPhone = null;
        bindEmail = null;
        secureFlag = false;
    }

    public static void setLoginType(int type) {
        loginType = type;
    }

    public static void initCryptKey(Context context) {
        if (context != null) {
            String cs = AppInfoUtil.getCryptSeed(context);
            // A null context or a seed shorter than 6 characters keeps the current key. Otherwise
            // the key is a fixed prefix plus the first 6 seed characters.
            if (!TextUtils.isEmpty(cs) && cs.length() >= 6) {
                String key = "v7" + cs.substring(0, 6);
                DebugLog.debug("CurrentUser", "[init] cryptKey updated");
                cryptPassword = key;
            }
        }
    }

    /**
     * Makes at most two requests per cycle. Starting at 0, the first call sends a request and sets
     * the counter to 1. A failed answer calls back in and sends a second request with the counter
     * at 2. A second failure calls in once more, which resets the counter to 0 and reports
     * onRetryExhausted. A successful answer leaves the counter as it is.
     */
    public static void fetchUserPhone(final Context context, final String username, final PhoneFetchCallback callback) {
        if (getUserPhoneRetry < 2) {
            DebugLog.debug("CurrentUser", "doGetUserPhone mGetUserPhoneRetry=", Integer.valueOf(getUserPhoneRetry));
            getUserPhoneRetry++;
            // The earlier listener is cancelled, and onResult skips all work while isCancelled()
            // is true. This keeps a superseded request from updating the user or starting another
            // retry.
            if (secInfoListener != null) {
                secInfoListener.cancel();
            }
            secInfoListener = new HttpCallback() {
                @Override
                public void onResult(int retCode, String retData, JSONObject extraData) {
                    if (!isCancelled()) {
                        if (extraData != null) {
                            DebugLog.debug("CurrentUser", "mOnGetUserSecInfo=", extraData.toString());
                            if (retCode == 0) {
                                try {
                                    // Success needs retCode 0 and errno 0. Any other case,
                                    // including a null extraData or an exception here, falls
                                    // through to the retry below.
                                    if (extraData.optInt("errno") == 0) {
                                        String secmobile = extraData.optString("secmobile");
                                        String secemail = extraData.optString("secemail");
                                        if (TextUtils.isEmpty(secmobile)) {
                                            CurrentUser.setPhone(null);
                                        } else {
                                            CurrentUser.setPhone(secmobile);
                                        }
                                        // phoneBound becomes true even when secmobile was empty
                                        // and the phone was just cleared.
                                        CurrentUser.setPhoneBound(true);
                                        if (!TextUtils.isEmpty(secemail)) {
                                            CurrentUser.setSecEmail(secemail);
                                        }
                                        if (callback != null) {
                                            callback.onPhoneFetched(username);
                                        }
                                        CurrentUser.secInfoListener = null;
                                        return;
                                    }
                                } catch (Exception e) {
                                    DebugLog.error("CurrentUser", e.toString());
                                }
                            }
                        }
                        // Failed or incomplete answer: clear the phone and try again
                        CurrentUser.setPhone(null);
                        CurrentUser.fetchUserPhone(context, username, callback);
                    }
                }
            };
            new SecInfoRequest(context).request(secInfoListener, username);
            return;
        }
        getUserPhoneRetry = 0;
        if (callback != null) {
            callback.onRetryExhausted();
        }
        secInfoListener = null;
    }

    public static void setLoginAccount(String loginAccount) {
        CurrentUser.loginAccount = loginAccount;
    }

    public static void setPhoneBound(boolean phoneBound) {
        CurrentUser.phoneBound = phoneBound;
    }

    /**
     * Joins the first Q= pair and the first T= pair of each non-empty cookie, each ending in one
     * semicolon, and stores the result. For {"Q=u1; path=/", "T=s2"} the stored string is
     * "Q=u1;T=s2;". It returns false for a null or empty array or when no pair was found. Storage
     * errors are only logged inside saveCookiesToSo, so true only means a non-empty string was
     * passed on.
     */
    public static boolean saveCookie(String[] cookies) {
        if (cookies == null || cookies.length <= 0) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        int length = cookies.length;
        for (int i = 0; i < length; i++) {
            String cookie = cookies[i];
            if (!TextUtils.isEmpty(cookie)) {
                int qidIndex = cookie.indexOf("Q=");
                if (qidIndex >= 0) {
                    int midIndex = cookie.indexOf(";", qidIndex);
                    // indexOf gives -1 when no semicolon follows, making this test false. In that
                    // case the pair runs to the end of the cookie and a semicolon is appended.
                    if (midIndex + 1 > 0) {
                        sb.append(cookie.substring(qidIndex, midIndex + 1));
                    } else {
                        sb.append(cookie.substring(qidIndex));
                        sb.append(";");
                    }
                }
                int tokenIndex = cookie.indexOf("T=");
                if (tokenIndex >= 0) {
                    int mid = cookie.indexOf(";", tokenIndex);
                    if (mid + 1 > 0) {
                        sb.append(cookie.substring(tokenIndex, mid + 1));
                    } else {
                        sb.append(cookie.substring(tokenIndex));
                        sb.append(";");
                    }
                }
            }
        }
        String remoteCookie = sb.toString();
        DebugLog.debug("CurrentUser", "saveCookie(String[] cookies) --> Cookie length:", remoteCookie.length());
        if (TextUtils.isEmpty(remoteCookie)) {
            return false;
        }
        saveCookiesToSo(remoteCookie);
        return true;
    }

    public static String getLoginAccount() {
        return loginAccount;
    }

    /**
     * Empty input is stored as null, so getQid never returns an empty string.
     */
    public static void setQid(String qid) {
        if (TextUtils.isEmpty(qid)) {
            qid = null;
        }
        CurrentUser.qid = qid;
    }

    public static void setEmailVerified(boolean emailVerified) {
        CurrentUser.emailVerified = emailVerified;
    }

    public static int getLoginType() {
        return loginType;
    }

    public static void setSecEmail(String secEmail) {
        if (TextUtils.isEmpty(secEmail)) {
            secEmail = null;
        }
        CurrentUser.secEmail = secEmail;
    }

    public static void setAuthenticated(boolean authenticated) {
        CurrentUser.authenticated = authenticated;
    }

    public static String getQid() {
        return qid;
    }

    public static void setUserName(String userName) {
        DebugLog.debug("CurrentUser", "setUserName(String userName) --> userName = ", userName);
        if (TextUtils.isEmpty(userName)) {
            userName = null;
        }
        CurrentUser.userName = userName;
    }

    public static void setMobileVerified(boolean mobileVerified) {
        CurrentUser.mobileVerified = mobileVerified;
    }

    public static String getSecEmail() {
        return secEmail;
    }

    /**
     * Only a literal leading +86 is removed. Clearing the phone leaves phoneBound unchanged, while
     * a non-empty phone sets it to true. With login type 2, loginAccount follows the phone,
     * including becoming null.
     */
    public static void setPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            CurrentUser.phone = null;
        } else {
            if (phone.startsWith("+86")) {
                phone = phone.substring(3);
            }
            CurrentUser.phone = phone;
            phoneBound = true;
        }
        if (getLoginType() == 2) {
            loginAccount = CurrentUser.phone;
        }
    }

    public static String getUserName() {
        return userName;
    }

    public static void setNickname(String nickname) {
        if (TextUtils.isEmpty(nickname)) {
            nickname = null;
        }
        CurrentUser.nickname = nickname;
    }

    public static String getPhone() {
        return phone;
    }

    /**
     * One trailing semicolon is dropped before splitting, so "Q=a;T=b;" gives ["Q=a", "T=b"]. Null
     * or empty input gives null, not an empty array.
     */
    public static String[] splitCookies(String cookies) {
        String[] strings;
        if (!TextUtils.isEmpty(cookies)) {
            strings = (cookies.endsWith(";") ? cookies.substring(0, cookies.length() - 1) : cookies).split(";");
        } else {
            strings = null;
        }
        if (strings != null) {
            int length = strings.length;
            for (int i = 0; i < length; i++) {
                DebugLog.debug("CurrentUser", "getCookieArray remoteCookie length=", strings[i].length());
            }
        }
        return strings;
    }

    public static void storeCookies(String cookies) {
        saveCookiesToSo(cookies);
    }

    public static boolean hasPhone() {
        return !TextUtils.isEmpty(phone);
    }

    public static String getNickname() {
        return nickname;
    }

    public static void setAccessToken(String mAccessToken) {
        accessToken = mAccessToken;
    }

    /**
     * Picks the first available of loginAccount, secEmail, a userName not starting with 360U,
     * phone, any userName, and finally a fixed placeholder. With only userName "360U7" and phone
     * "10000000000" set, the phone is returned.
     */
    public static String getDisplayName() {
        if (!TextUtils.isEmpty(loginAccount)) {
            return loginAccount;
        }
        if (!TextUtils.isEmpty(secEmail)) {
            return secEmail;
        }
        if (!(TextUtils.isEmpty(userName) || userName.startsWith("360U"))) {
            return userName;
        }
        if (!TextUtils.isEmpty(phone)) {
            return phone;
        }
        if (!TextUtils.isEmpty(userName)) {
            return userName;
        }
        return "无";
    }

    /**
     * An exception from encryption or the native store is logged and dropped, so callers cannot
     * tell that a write failed.
     */
    protected static void saveCookiesToSo(String cookies) {
        try {
            DebugLog.debug("CurrentUser", "[setCookies_So]");
            QHSdkJNI.setData_So(AppInfoUtil.encrypt(cookies, cryptPassword));
        } catch (Exception e) {
            DebugLog.error("CurrentUser", "setCookies_So error:" + e.toString());
        }
    }

    public static void resetRetry() {
        getUserPhoneRetry = 0;
    }

    public static String[] getCookieArray() {
        String cookies = readCookiesFromSo();
        String[] strings;
        if (!TextUtils.isEmpty(cookies)) {
            strings = (cookies.endsWith(";") ? cookies.substring(0, cookies.length() - 1) : cookies).split(";");
        } else {
            strings = null;
        }
        if (strings != null) {
            int length = strings.length;
            for (int i = 0; i < length; i++) {
                DebugLog.debug("CurrentUser", "getCookieArray length=", strings[i].length());
            }
        }
        return strings;
    }

    public static String getCookie() {
        String cookies = readCookiesFromSo();
        DebugLog.debug("CurrentUser", "getCookie length=", cookies == null ? 0 : cookies.length());
        return cookies;
    }

    /**
     * True only when the decrypted cookie contains both a Q= and a T= pair. A failed read gives
     * null and so false.
     */
    public static boolean hasCookie() {
        String cookies = readCookiesFromSo();
        return !TextUtils.isEmpty(cookies) && cookies.contains("Q=") && cookies.contains("T=");
    }

    public static void clearCookie() {
        DebugLog.debug("CurrentUser", "clearCookie");
        saveCookiesToSo("");
    }

    public static boolean isEmailVerified() {
        return emailVerified;
    }

    public static boolean isAuthenticated() {
        return authenticated;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static boolean isMobileVerified() {
        return mobileVerified;
    }

    public static String getBindPhone() {
        return bindPhone;
    }

    public static String getBindEmail() {
        return bindEmail;
    }

    public static boolean isSecureFlag() {
        return secureFlag;
    }

    /**
     * Returns null when the native read or the decryption throws.
     */
    protected static String readCookiesFromSo() {
        String result = null;
        try {
            DebugLog.debug("CurrentUser", "[getCookies_So]");
            result = AppInfoUtil.decrypt(QHSdkJNI.getData_So(), cryptPassword);
        } catch (Exception e) {
            DebugLog.error("CurrentUser", "getCookies_So error:" + e.toString());
        }
        return result;
    }
}
