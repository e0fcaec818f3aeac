/*
 * Holds an order's fields, read by fromJson from the server's data object, with each JSON key
 * mapped to one string field.
 */
package com.zentero.qcoinpay.json.models;

import org.json.JSONObject;

public class PayOrder {
    public String tradeId;
    public String payAmount;
    public String amount;
    public String balance;
    public String qcoinAmount;
    public String loginName;
    public String channelType;
    public String defaultChannelFlag;
    public String preferredChannelFlag;
    public String resetToken;
    public String resetSign;
    public String resetExtra;
    public String mobilePwdToken;
    public String mobilePwdSign;
    public String mobilePwdExtra;

    public static PayOrder fromJson(JSONObject json) {
        PayOrder order = new PayOrder();
        order.tradeId = json.optString("trade_id");
        order.payAmount = json.optString("pay_amount");
        // amount, balance and qcoin_amount default to "0" when absent; every other field defaults
        // to the empty string, since optString returns "" for a missing key. A numeric value such
        // as 12.5 comes back as the text "12.5".
        order.amount = json.optString("amount", "0");
        order.balance = json.optString("balance", "0");
        order.qcoinAmount = json.optString("qcoin_amount", "0");
        order.loginName = json.optString("login_name");
        order.channelType = json.optString("channel_type");
        order.defaultChannelFlag = json.optString("default_channel_flag");
        order.preferredChannelFlag = json.optString("preferred_channel_flag");
        order.resetToken = json.optString("reset_token");
        order.resetSign = json.optString("reset_sign");
        order.resetExtra = json.optString("reset_extra");
        order.mobilePwdToken = json.optString("mobile_pwd_token");
        order.mobilePwdSign = json.optString("mobile_pwd_sign");
        order.mobilePwdExtra = json.optString("mobile_pwd_extra");
        return order;
    }
}
