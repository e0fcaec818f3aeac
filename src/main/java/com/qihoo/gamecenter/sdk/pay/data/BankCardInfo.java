/*
 * Holds one bound bank card as read from the server's JSON. fromJson builds a card and returns
 * null for input without a card type. Setters let callers change a card afterwards, and toString
 * prints the fields except bindId, cardNo and uiFields.
 */
package com.qihoo.gamecenter.sdk.pay.data;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankCardInfo {
    private String bindId;
    private String bank;
    private String bankType;
    private String cardNo;
    private String cardLastNo;
    /**
     * Default when the reply has no max_money, so such a card compares greater than any amount.
     */
    private long maxMoney = Long.MAX_VALUE;
    private String cardType;
    private String channelType;
    private int active;
    private int highRisk;
    private String subBankCode;
    private JSONArray uiFields;

    public static BankCardInfo fromJson(JSONObject json) {
        // A null object, or one with a missing or empty "cardtype", is rejected, and BindCardsTask
        // drops such entries.
        if (json == null || TextUtils.isEmpty(json.optString("cardtype"))) {
            return null;
        }
        BankCardInfo card = new BankCardInfo();
        card.bindId = json.optString("bind_id");
        card.bank = json.optString("bank");
        card.bankType = json.optString("bank_type");
        card.cardNo = json.optString("card_no");
        card.cardLastNo = json.optString("cardlastno");
        // The fallback keeps Long.MAX_VALUE when max_money is missing or not a number; for
        // example, "5000" gives 5000.
        card.maxMoney = json.optLong("max_money", Long.MAX_VALUE);
        card.cardType = json.optString("cardtype");
        card.channelType = json.optString("channel_type");
        // active and highrisk become 0 when their keys are missing.
        card.active = json.optInt("active");
        card.highRisk = json.optInt("highrisk");
        card.subBankCode = json.optString("sub_bank_code");
        // uiFields is null when the key is missing or not an array.
        card.uiFields = json.optJSONArray("ui_fields");
        return card;
    }

    public String getBindId() {
        return bindId;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setBankType(String bankType) {
        this.bankType = bankType;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardLastNo() {
        return cardLastNo;
    }

    public void setCardLastNo(String cardLastNo) {
        this.cardLastNo = cardLastNo;
    }

    public long getMaxMoney() {
        return maxMoney;
    }

    public void setMaxMoney(long maxMoney) {
        this.maxMoney = maxMoney;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setHighRisk(int highRisk) {
        this.highRisk = highRisk;
    }

    public String getSubBankCode() {
        return subBankCode;
    }

    public void setSubBankCode(String subBankCode) {
        this.subBankCode = subBankCode;
    }

    public void setUiFields(JSONArray uiFields) {
        this.uiFields = uiFields;
    }

    @Override
    public String toString() {
        return "BankCardInfo{bank=" + bank + ", bankType=" + bankType + ", cardLastNo=" + cardLastNo
                + ", cardType=" + cardType + ", channelType=" + channelType + ", maxMoney=" + maxMoney
                + ", active=" + active + ", highRisk=" + highRisk + ", subBankCode=" + subBankCode + "}";
    }
}
