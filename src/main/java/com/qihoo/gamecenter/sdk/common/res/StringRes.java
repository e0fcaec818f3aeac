/*
 * Holds the Chinese texts for pay results and network errors as enum constants. getString and its
 * alias get return the constant's text. A null key gives "" instead of throwing.
 */
package com.qihoo.gamecenter.sdk.common.res;

public class StringRes {

    public enum StringKey {
        unknown_error("未知错误"),
        pay_succeed("支付成功"),
        pay_fail("支付失败"),
        pay_cancel("支付已取消"),
        pay_proceeding("支付处理中"),
        pay_on_going("正在支付..."),
        order_num_achieve_fail("获取订单号失败"),
        retry_for_recharge_order("下单失败，请重试"),
        network_not_connected("网络未连接，请检查网络设置");

        private final String text;

        StringKey(String text) {
            this.text = text;
        }
    }

    public static String getString(StringKey key) {
        return key == null ? "" : key.text;
    }

    public static String get(StringKey key) {
        return getString(key);
    }
}
