/*
 * Holds one process-wide UserManager whose public delegate, when non-null, takes over the
 * nickname, username, cookie, qid and access-token calls that PluginUser otherwise serves from
 * CurrentUser.
 */
package com.qihoo.gamecenter.sdk.user;

public class UserManager {
    public UserDelegate delegate = null;

    /**
     * The holder class is initialized on the first getInstance call, so the single instance is
     * created lazily, and class initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        static final UserManager instance = new UserManager();
    }

    public static UserManager getInstance() {
        return InstanceHolder.instance;
    }

    public interface UserDelegate {

        /**
         * 获取昵称
         */
        String getNickname();

        Boolean isDudai();

        /**
         * 保存用户昵称
         */
        void saveNickname(String nickName);

        /**
         * 保存用户名
         */
        void saveUsername(String username);

        /**
         * 获取用户的 Cookie 信息
         */
        String getCookie();

        /**
         * 保存用户的 Cookie 信息
         */
        void saveCookies(String[] cookies);

        /**
         * 获取用户Qid
         */
        String getQid();

        /**
         * 获取 access_token
         */
        String getAccessToken();
    }
}
