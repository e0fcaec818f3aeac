/*
 * Maps each login and server error id to a fixed message text held in the enum constant itself, so
 * a lookup needs no resources or context.
 */
package com.qihoo.gamecenter.sdk.login.plugin;

public class LoginStrings {
    /**
     * Some ids share one text, such as the two invalid-account ids; each constant's text is set
     * once by its constructor and never changes.
     */
    public enum StringId {
        pay_login_name_can_not_be_empty("账号不能为空"),
        pay_login_name_isnotexist_error("账号不存在"),
        pay_login_account_invalid("账号无效"),
        pay_login_pwd_error("密码错误"),
        pay_security_code_hint_tip("请输入验证码"),
        pay_security_code_error("验证码错误"),
        pay_login_fail("登录失败"),
        pay_login_too_times("登录次数过多，请稍后再试"),
        pay_login_name_or_pwd_error("账号或密码错误"),
        pay_login_expiry("登录已过期，请重新登录"),
        serverret_autch_wronge_toomuch_times("验证码错误次数过多，请稍后再试"),
        serverret_account_disabled("账号已被禁用"),
        serverret_account_invalid("账号无效"),
        serverret_phonenum_empty("手机号不能为空"),
        serverret_phone_length("手机号长度不正确"),
        serverret_login_failed("登录失败，请稍后再试"),
        network_not_connected("网络未连接，请检查网络设置");

        private final String text;

        StringId(String text) {
            this.text = text;
        }
    }

    /**
     * A null id gives an empty string instead of failing.
     */
    public static String getString(StringId id) {
        return id == null ? "" : id.text;
    }
}
