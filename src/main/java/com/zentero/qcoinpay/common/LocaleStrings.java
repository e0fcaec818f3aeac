/*
 * Holds the module's user-facing Chinese texts as enum constants, each carrying its own text;
 * getString returns a constant's text directly, with no locale or resource lookup.
 */
package com.zentero.qcoinpay.common;

public class LocaleStrings {

    public enum StringKey {
        version_start("版本 "),
        bind_mobile("绑定手机"),
        bind_mobile_hint1("为了您的账户安全，请绑定手机"),
        mobile_phone_number("手机号"),
        enter_mobile_hint("请输入手机号"),
        mobile_invalid("请输入正确的手机号"),
        next_step("下一步"),
        pay_amount("支付金额："),
        tip_yuan("元"),
        tip_logname("登录账号："),
        tip_qcoin_amount("360币余额："),
        tip_ge("个"),
        tip_paypwd("请输入支付密码"),
        tip_findpassword("忘记密码？"),
        /**
         * Carries the same text as tip_paypwd.
         */
        error_pwd_none("请输入支付密码"),
        paymode_btn_nor("确认支付"),
        mp_check_fail("手机支付密码校验失败"),
        tip_setpaypwd("设置支付密码"),
        tip_nopaypwd("您还没有设置支付密码，请先设置"),
        tip_setmobilepwd("设置手机支付密码"),
        tip_nomobilepwd("您还没有设置手机支付密码，请先设置"),
        tip_nomore("暂不能使用360币支付"),
        tip_nomore2("请登录"),
        tip_nomore3("查看账户"),
        tip_set_pwd_hint("请输入6位数字密码"),
        pay_unpaid("支付未完成"),
        illegal_input_other("密码不符合要求"),
        illegal_input_repeat("密码不能是相同的数字"),
        illegal_input_loopup("密码不能是连续的数字"),
        /**
         * illegal_input_loopup and illegal_input_loopdown carry the same text; SetPwdPage maps
         * keyboard error codes 300 and 400 to them.
         */
        illegal_input_loopdown("密码不能是连续的数字");

        private final String text;

        StringKey(String text) {
            this.text = text;
        }
    }

    public static String getString(StringKey key) {
        return key.text;
    }
}
