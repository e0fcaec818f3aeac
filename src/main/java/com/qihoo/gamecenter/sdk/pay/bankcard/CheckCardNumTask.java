/*
 * Sends a card number to the server and reads back details about that card. The caller passes the
 * user id, access token and card number in that order, and any empty value stops the request with
 * a null map. The card number travels inside a quick_info value built by PayInfoProvider,
 * alongside an optional risk_control value. The parameters are signed with the app secret and then
 * encrypted into "k" and "d". parseResponse maps the reply into a CheckCardNumResult and fills its
 * BankCardInfo only when error_code is 0.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.key.KeyManager;
import com.qihoo.gamecenter.sdk.common.task.TaskCallbacks;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.https.net.CryptoUtils;
import com.qihoo.gamecenter.sdk.pay.data.BankCardInfo;
import com.qihoo.gamecenter.sdk.pay.info.PayInfoProvider;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class CheckCardNumTask extends TaskCallbacks {
	public CheckCardNumTask(Context context, TaskCallbacks.ResultCallback callback) {
		super(context, callback,true);
	}

	@Override
	protected boolean needEncrypt() {
		// Because this is fixed to true, the encryption branch in buildParams runs on every
		// request.
		return true;
	}

	@Override
	protected String buildRequestBody(Context context, String... params) {
		return null;
	}

	@Override
	protected Map buildRequestParams(Context context, String... params) {
		return buildParams(context, params);
	}

	@Override
	protected Object parseResult(JSONObject jsonObj) {
		return parseResponse(jsonObj);
	}

	@Override
	protected String getUrl() {
		return "https://api.example/bankpay/query_card_no.json";
	}

	private Map buildParams(Context context, String... params) {
		String qihooId = getParam(0, params);
		if (TextUtils.isEmpty(qihooId)) {
			DebugLog.error("MMCheckCardNumTask", "CheckCardNum: qihooId is null!");
			return null;
		}

		String accessToken = getParam(1, params);
		if (TextUtils.isEmpty(accessToken)) {
			DebugLog.error("MMCheckCardNumTask", "CheckCardNum: access token is null!");
			return null;
		}

		String cardNum = getParam(2, params);
		if (TextUtils.isEmpty(cardNum)) {
			DebugLog.error("MMCheckCardNumTask", "CheckCardNum: card number is null!");
			return null;
		}

		Map<String, String> paramsMap = new TreeMap<String, String>();
		paramsMap.put("user_id", qihooId);
		paramsMap.put("app_key", AppInfoUtil.getAppKey(context));
		paramsMap.put("access_token", accessToken);

		// Only the card number is given to buildQuickInfo; the other two inputs are null.
		String quickInfo = PayInfoProvider.buildQuickInfo(context, null, cardNum, null);

		// quick_info and risk_control are only added when non-empty, so an empty value leaves them
		// out of the signed query.
		if(!TextUtils.isEmpty(quickInfo))
			paramsMap.put("quick_info", quickInfo);

		String riskControl = PayInfoProvider.buildRiskControl(context);
		DebugLog.debug("MMCheckCardNumTask", "riskControl=", riskControl);
		if (!TextUtils.isEmpty(riskControl)) {
			paramsMap.put("risk_control", riskControl);
		}

		String appSecret = AppInfoUtil.getAppSecret(context);
		String sign = AppInfoUtil.buildSignedQuery(paramsMap, appSecret);
		DebugLog.debug("MMCheckCardNumTask", "params=", sign);

		// Replaces the signed plain parameters with the encrypted pair, keeping the one-time key
		// in the inherited encryptKey field.
		if (needEncrypt()) {
			encryptKey = AppInfoUtil.generateKey();
			String d = CryptoUtils.encrypt(sign, encryptKey);
			String k = KeyManager.getInstance().encrypt(encryptKey);
			paramsMap = new TreeMap<String, String>();
			paramsMap.put("k", k);
			paramsMap.put("d", d);

			String url = getUrl();
			DebugLog.debug("MMCheckCardNumTask", url, "?k=", k, "&d=", d);
		}
		return paramsMap;
	}

	protected CheckCardNumResult parseResponse(JSONObject object) {
		if (object != null) {
			CheckCardNumResult result = new CheckCardNumResult();
			result.errorCode = object.optInt("error_code", -1);
			result.errorMsg = object.optString("error");
			// The message is taken from "error" first and from "error_msg" when "error" is empty.
			if (TextUtils.isEmpty(result.errorMsg))
				result.errorMsg = object.optString("error_msg");
			// The boolean from parseCardInfo is ignored, so a successful reply can still carry a
			// mostly empty BankCardInfo.
			if (result.isSuccess())
				result.parseCardInfo(object);
			return result;
		}
		return null;
	}

	public static class CheckCardNumResult {
		private int errorCode = -1;
		private String errorMsg;
		private BankCardInfo cardInfo;

		/**
		 * The BankCardInfo is created before the check, so when cardtype or channel_type is empty
		 * it stays attached but unfilled and false is returned.
		 */
		private boolean parseCardInfo(JSONObject object) {
			cardInfo = new BankCardInfo();
			String cardType = object.optString("cardtype");
			String channelType = object.optString("channel_type");
			if (TextUtils.isEmpty(cardType) || TextUtils.isEmpty(channelType))
				return false;
			cardInfo.setBank(object.optString("bank"));
			cardInfo.setBankType(object.optString("bank_type"));
			String card_no = object.optString("card_no");
			cardInfo.setCardLastNo(object.optString("cardlastno"));
			// For example, with cardlastno absent and card_no "6222000011112222", the fallback
			// below stores "2222"; a card_no shorter than four characters would make substring
			// throw.
			cardInfo.setCardNo(card_no);
			// fall back to the last four digits of the full card number
			if (TextUtils.isEmpty(cardInfo.getCardLastNo()) && !TextUtils.isEmpty(card_no))
				cardInfo.setCardLastNo(card_no.substring(card_no.length() - 4));
			// When max_money is absent, the limit becomes Long.MAX_VALUE.
			cardInfo.setMaxMoney(object.optLong("max_money", Long.MAX_VALUE));
			cardInfo.setCardType(cardType);
			cardInfo.setChannelType(channelType);
			cardInfo.setActive(object.optInt("active"));
			cardInfo.setHighRisk(object.optInt("highrisk"));
			cardInfo.setSubBankCode(object.optString("sub_bank_code"));
			cardInfo.setUiFields(object.optJSONArray("ui_fields"));

			DebugLog.debug("MMCheckCardNumTask", "@CheckCard: ", cardInfo.toString());
			return true;
		}

		public BankCardInfo getBankCardInfo() {
			return cardInfo;
		}

		public boolean isSuccess() {
			return errorCode == 0;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorMsg() {
			return errorMsg;
		}
	}
}
