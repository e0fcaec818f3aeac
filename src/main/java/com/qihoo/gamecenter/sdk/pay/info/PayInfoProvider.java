/*
 * Each builder passes alternating key and value strings to toJson, which keeps only the non-empty
 * values. getQuickInfo reads the first card from CreditConfig, and getRiskControl and
 * getRiskControlInfo both return buildRiskControl.
 */
package com.qihoo.gamecenter.sdk.pay.info;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.pay.config.CreditConfig;
import com.qihoo.gamecenter.sdk.pay.data.BankCardInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the quick_info (card fields) and risk_control (device fields) JSON of the pay requests.
 * Empty fields are left out; with no field at all the result is null, so the caller leaves the
 * key out.
 */
public class PayInfoProvider {

    /**
     * The context argument is not read by the quick-info builders.
     */
    public static String buildQuickInfo(Context context, String bindId, String cardNo, String subBankCode) {
        return toJson("bind_id", bindId, "card_no", cardNo, "sub_bank_code", subBankCode);
    }

    public static String buildPayQuickInfo(Context context, String cardNo, String name, String idCode, String limitYear,
            String bankValidCode, String cardPhone, String bankCode, String subBankCode, String provinceCode,
            String cityCode, String errorVerifyCode) {
        return toJson("card_no", cardNo, "name", name, "id_code", idCode, "limit_year", limitYear,
                "bank_valid_code", bankValidCode, "card_phone", cardPhone, "bank_code", bankCode,
                "sub_bank_code", subBankCode, "province_code", provinceCode, "city_code", cityCode,
                "error_verify_code", errorVerifyCode);
    }

    public static String buildUnbindQuickInfo(Context context, String bindId, String subBankCode) {
        return toJson("bind_id", bindId, "sub_bank_code", subBankCode);
    }

    /** The quick-pay info of the first bound card, or null when no card is bound. */
    public static String getQuickInfo(Context context) {
        // The list must not be null. Only its first entry is used, in whatever order CreditConfig
        // keeps.
        List cards = CreditConfig.getBindCards();
        if (cards.isEmpty()) {
            return null;
        }
        BankCardInfo card = (BankCardInfo) cards.get(0);
        return buildUnbindQuickInfo(context, card.getBindId(), card.getSubBankCode());
    }

    public static String buildRiskControl(Context context) {
        // With a null context, the package is left out and the device fields remain.
        return toJson("os", "android", "os_version", Build.VERSION.RELEASE, "model", Build.MODEL,
                "package", context == null ? null : context.getPackageName());
    }

    public static String getRiskControl(Context context) {
        return buildRiskControl(context);
    }

    public static String getRiskControlInfo(Context context) {
        return buildRiskControl(context);
    }

    private static String toJson(String... pairs) {
        JSONObject json = new JSONObject();
        try {
            // The bound i + 1 < length skips an unpaired last key; for example, five arguments
            // give pairs at index 0 and 2 only.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                // Null or "" values are skipped, so the key is absent rather than present and
                // empty.
                if (!TextUtils.isEmpty(pairs[i + 1])) {
                    json.put(pairs[i], pairs[i + 1]);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        // An object with no kept pair gives null rather than "{}".
        return json.length() == 0 ? null : json.toString();
    }
}
