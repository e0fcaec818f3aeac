/*
 * Builds request URLs for the account service's login, registration, password-recovery and
 * SMS-code calls, and turns server result codes into user-facing messages. Most builders fill a
 * HashMap of query parameters with a method name, fixed flags and device-derived values, then pass
 * it with an app id to UrlBuilder.build; getAuthUrl and getFindPwdUrl instead concatenate a fixed
 * address by hand. getLoginUrl is the dispatch point, choosing one builder from the login method
 * held in LoginParams. Every method is static and keeps no state between calls, so they can be
 * called in any order.
 */
package com.qihoo.gamecenter.sdk.login.plugin.request;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.core.util.HashUtils;
import com.qihoo.gamecenter.sdk.common.http.UrlBuilder;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.login.plugin.LoginStrings;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginParams;
import com.qihoo.gamecenter.sdk.login.plugin.utils.IntentParams;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoginUtils {
	/**
	 * Maps a result code to a localized string through LoginStrings, with several codes sharing
	 * one string id. A code with no branch of its own falls to the final else, which prefers the
	 * server's text. Example: 5099 gives pay_login_fail; 777 with orgMsg "Busy" returns "Busy";
	 * 777 with a null or empty orgMsg gives pay_login_name_or_pwd_error.
	 */
	public static String getLoginErrMsg(int retCode, String orgMsg) {
		DebugLog.log("LoginUtils", "getLoginErrMsg Entry err = ", Integer.valueOf(retCode), " org msg = ", orgMsg);

		LoginStrings.StringId resId = null;
		if (retCode == 5006) {
			resId = LoginStrings.StringId.pay_login_name_can_not_be_empty;
		} else if (retCode == 5007) {
			resId = LoginStrings.StringId.pay_login_name_isnotexist_error;
		} else if (retCode == 5008) {
			resId = LoginStrings.StringId.pay_login_account_invalid;
		} else if (retCode == 5009) {
			resId = LoginStrings.StringId.pay_login_pwd_error;
		} else if (retCode == 5010) {
			resId = LoginStrings.StringId.pay_security_code_hint_tip;
		} else if (retCode == 5011) {
			resId = LoginStrings.StringId.pay_security_code_error;
		} else if (retCode == 5012) {
			resId = LoginStrings.StringId.pay_login_fail;
		} else if (retCode == 5025) {
			resId = LoginStrings.StringId.pay_login_too_times;
		} else if ((retCode == 5099) || (retCode == 99101) || (retCode == 99102)) {
			resId = LoginStrings.StringId.pay_login_fail;
		} else if (retCode == 4010206) {
			resId = LoginStrings.StringId.pay_login_name_or_pwd_error;
		} else if (retCode == 4010207) {
			resId = LoginStrings.StringId.pay_login_expiry;
		} else if (retCode == 1020400) {
			// For this code the server's own message wins when present; only a null or empty
			// message falls back to the built-in string.
			if (TextUtils.isEmpty(orgMsg)) {
				resId = LoginStrings.StringId.serverret_autch_wronge_toomuch_times;
			} else {
				return orgMsg;
			}
		} else if (retCode == -1) {
			resId = LoginStrings.StringId.pay_login_fail;
		} else if (retCode == 221) {
			resId = LoginStrings.StringId.serverret_account_disabled;
		} else if (retCode == 222) {
			resId = LoginStrings.StringId.serverret_account_invalid;
		} else if (retCode == 1030) {
			resId = LoginStrings.StringId.serverret_phonenum_empty;
		} else if (retCode == 1034) {
			resId = LoginStrings.StringId.serverret_phone_length;
		} else if ((retCode == 105000) || (retCode == 105001)) {
			resId = LoginStrings.StringId.serverret_login_failed;
		} else {
			if (TextUtils.isEmpty(orgMsg)) {
				resId = LoginStrings.StringId.pay_login_name_or_pwd_error;
			} else {
				return orgMsg;
			}
		}

		return LoginStrings.getString(resId);
	}

	public static String getLoginUrl(Context context, LoginParams loginParams, Intent intent) {
		String loginUrl = null;
		int loginMethod = loginParams.getLoginMethod();
		DebugLog.log("LoginUtils", new Object[] { "loigin method" + loginMethod });
		// Only methods 2, 3 and 5 produce a URL. Any other value leaves loginUrl null, which is
		// logged as empty and returned unchanged, so callers must handle null.
		switch (loginMethod) {
		case 2:
			loginUrl = getCookieUrlFromIntent(context, loginParams, intent);
			break;
		case 5:
			// 5 requests the register-with-SMS-code URL
			loginUrl = getRegisterWithSmsCodeUrl(context, loginParams.getAccount(), loginParams.getSmsCode());
			break;
		case 3:
			loginUrl = getLoginByTokenUrl(context, loginParams, intent);
			break;
		}

		if (TextUtils.isEmpty(loginUrl)) {
			DebugLog.log("LoginUtils", new Object[] { "login url is empty!" });
		} else {
			DebugLog.log("LoginUtils", new Object[] { "login url built for method: ", Integer.valueOf(loginMethod) });
		}

		return loginUrl;
	}

	/**
	 * Returns null before building anything when loginParams is null or the password is empty, so
	 * a password login with no password never produces a URL.
	 */
	public static String getCookieUrl(Context context, LoginParams loginParams, String protocol) {
		if ((loginParams == null) || (TextUtils.isEmpty(loginParams.getPassword()))) {
			return null;
		}

		Map params = new HashMap();
		params.put("method", "UserIntf.login");
		params.put("username", loginParams.getAccount());
		params.put("password", loginParams.getPassword());
		params.put("des", "0");
		params.put("ckey", AppInfoUtil.getCkey(context));
		params.put("is_keep_alive", "1");
		DebugLog.debug("is_keep_alive", "==母体登录参数添加is_keep_alive（账号密码登录、自动登录）==");
		// sc and uc are sent only as a pair; if either one is empty, neither key is added.
		if ((!TextUtils.isEmpty(loginParams.getSc())) && (!TextUtils.isEmpty(loginParams.getUc()))) {
			params.put("sc", loginParams.getSc());
			params.put("uc", loginParams.getUc());
		}
		// The device id is sent hashed under "mid", not as the raw value.
		params.put("mid", HashUtils.hash(LoginModuleUtils.getDeviceId(context)));
		params.put("m2", AppInfoUtil.getM2(context));
		// Common parameters are merged last, so a common key with the same name as any key above
		// replaces that earlier value.
		params.putAll(LoginParams.getCommonParams(context));
		DebugLog.log("LoginUtils", "getCookieUrl params = ", params.keySet());
		String url = UrlBuilder.build(params, AppInfoUtil.getAppId(context));
		return url;
	}

	/**
	 * The query carries only the method, the des flag, ckey and the common parameters; nothing
	 * from the account argument is put into the map.
	 */
	public static String getAutoLoginByQTUrl(Context context, String account) {
		Map params = new HashMap();
		params.put("method", "CommonAccount.getUserInfo");
		params.put("des", "0");
		params.put("ckey", AppInfoUtil.getCkey(context));
		params.putAll(LoginParams.getCommonParams(context));
		DebugLog.log("LoginUtils", new Object[] { "getAutoLoginByQTUrl params = " + params });
		String url = UrlBuilder.build(params, AppInfoUtil.getAppId(context));
		DebugLog.log("LoginUtils", new Object[] { "getAutoLoginByQTUrl url = " + url });
		return url;
	}

	public static String getLoginByTokenUrl(Context context, LoginParams loginParams, Intent intent) {
		IntentParams.getProtocol(intent);
		// Token login needs a non-empty token; without one the method returns null and getLoginUrl
		// logs an empty URL.
		if ((loginParams == null) || (TextUtils.isEmpty(loginParams.getToken()))) {
			return null;
		}
		Map params = new HashMap();
		params.put("method", "CommonAccount.mobileLoginByToken");
		params.put("account", loginParams.getAccount());
		params.put("token", loginParams.getToken());
		params.put("des", "0");
		params.put("ckey", AppInfoUtil.getCkey(context));
		params.putAll(LoginParams.getCommonParams(context));
		DebugLog.log("LoginUtils", new Object[] { "getLoginByTockenUrl params = " + params.keySet() });
		String url = UrlBuilder.build(params, AppInfoUtil.getAppId(context));
		return url;
	}

	/**
	 * Registers or logs in with an SMS code using fixed flags (type 2, is_rand_pass 1, pwdmethod
	 * 1) and asks for the qid, username and loginemail fields in the reply.
	 */
	public static String getRegisterWithSmsCodeUrl(Context context, String account, String code) {
		Map params = new HashMap();
		params.put("account", account);
		params.put("type", "2");
		params.put("is_rand_pass", "1");
		params.put("pwdmethod", "1");
		params.put("fields", "qid,username,loginemail");
		params.put("head_type", "m");
		params.put("mid", HashUtils.hash(LoginModuleUtils.getDeviceId(context)));
		params.put("smscode", code);
		params.put("login_exist_acc", "1");
		params.put("method", "CommonAccount.register");
		params.put("is_keep_alive", "1");
		DebugLog.debug("is_keep_alive", "==母体注册参数添加is_keep_alive（短信验证码登录）==");
		params.put("ckey", AppInfoUtil.getCkey(context));
		params.put("mid", HashUtils.hash(LoginModuleUtils.getDeviceId(context)));
		params.put("m2", AppInfoUtil.getM2(context));
		// As in getCookieUrl, the common parameters go in last and override any same-named key set
		// above.
		params.putAll(LoginParams.getCommonParams(context));

		DebugLog.log("LoginUtils", new Object[] { "getRegisterWithSmsCodeUrl params = " + params.keySet() });
		String url = UrlBuilder.build(params, AppInfoUtil.getAppId(context));
		return url;
	}

	/**
	 * Returns true only for a non-empty account whose text starts with "360U" in any letter case.
	 */
	public static boolean isQtAccount(Context context, String account) {
		if (TextUtils.isEmpty(account)) {
			return false;
		}

		// Upper-casing first makes the prefix test case-insensitive: "360u123" becomes "360U123"
		// and matches, while "x360U" does not.
		String accountAfterToUpper = account.toUpperCase(Locale.getDefault());
		if (accountAfterToUpper.startsWith("360U")) {
			return true;
		}

		return false;
	}

	/**
	 * Unlike getCookieUrl, this builder takes the app id as an argument and merges neither ckey
	 * nor the common parameters; the caller supplies the credentials directly.
	 */
	public static String getUnbindLoginUrl(Context context, String account, String password, String fields, boolean isNeedIgnoreCapture, String sc, String uc, int appId) {
		DebugLog.log("LoginUtils", new Object[] { "username=" + account });
		DebugLog.log("LoginUtils", new Object[] { "fields=" + fields });
		DebugLog.log("LoginUtils", new Object[] { "ignoreCaptcha=" + isNeedIgnoreCapture });
		DebugLog.log("LoginUtils", new Object[] { "sc=" + sc });
		DebugLog.log("LoginUtils", new Object[] { "uc=" + uc });
		DebugLog.log("LoginUtils", new Object[] { "appId=" + appId });

		Map params = new HashMap();
		params.put("method", "UserIntf.login");
		params.put("des", "0");
		// When the captcha is skipped, ignore_captcha is "1" and sc/uc are never sent; otherwise
		// it is "0" and sc/uc go only when both are non-empty.
		if (isNeedIgnoreCapture) {
			params.put("ignore_captcha", "1");
		} else {
			params.put("ignore_captcha", "0");
			if ((!TextUtils.isEmpty(sc)) && (!TextUtils.isEmpty(uc))) {
				params.put("sc", sc);
				params.put("uc", uc);
			}
		}
		params.put("is_keep_alive", "1");
		DebugLog.debug("is_keep_alive", "==母体登录参数添加is_keep_alive（解绑）==");
		params.put("username", account);
		params.put("password", password);
		// The fields key is omitted entirely for a null or empty value rather than sent blank.
		if (!TextUtils.isEmpty(fields)) {
			params.put("fields", fields);
		}
		params.put("mid", HashUtils.hash(LoginModuleUtils.getDeviceId(context)));
		params.put("m2", AppInfoUtil.getM2(context));
		return UrlBuilder.build(params, appId);
	}

	/**
	 * Sets a new password verified by an SMS code, with type fixed at "2". Only these six keys are
	 * sent, with no ckey, device values or common parameters.
	 */
	public static String getSetNewPwdBySmsCodeUrl(Context context, String account, String code, String newpwd, String protocol) {
		Map params = new HashMap();
		params.put("method", "CommonAccount.findAccountPwd");
		params.put("account", account);
		params.put("type", "2");
		params.put("smscode", code);
		params.put("newpwd", newpwd);
		params.put("des", "0");
		DebugLog.log("LoginUtils", new Object[] { "getSetNewPwdBySmsCode params = " + params.keySet() });
		String url = UrlBuilder.build(params, AppInfoUtil.getAppId(context));
		return url;
	}

	/**
	 * The new password travels under the key "password", and the token replaces an SMS code as
	 * proof of ownership.
	 */
	public static String getResetPwdByTokenUrl(Context context, String account, String token, String newpwd, String protocol) {
		Map params = new HashMap();
		params.put("method", "CommonAccount.mobileResetPassByToken");
		params.put("account", account);
		params.put("token", token);
		params.put("password", newpwd);
		params.put("des", "0");
		DebugLog.log("LoginUtils", new Object[] { "getResetPwdByTokenUrl params = " + params.keySet() });
		String url = UrlBuilder.build(params, AppInfoUtil.getAppId(context));
		return url;
	}

	public static String getSendSmsCodeUrl(Context context, String account, String smsScene, String protocol, int type) {
		// Only a null account stops the build; an empty string still yields a URL.
		if (account == null) {
			return null;
		}
		Map params = new HashMap();
		params.put("method", "CommonAccount.sendSmsCode");
		params.put("account", account);
		params.put("condition", smsScene);
		params.put("des", "0");
		// The int type is sent as its decimal text under "sms_scene" (type 2 gives "2"), while the
		// smsScene string goes under "condition".
		params.put("sms_scene", type + "");
		DebugLog.log("LoginUtils", new Object[] { "getSendSmsCodeUrl params = " + params });
		String url = UrlBuilder.build(params, AppInfoUtil.getAppId(context));
		DebugLog.log("LoginUtils", "getSendSmsCodeUrl url = ", url);
		return url;
	}

	/**
	 * Reads the client id, DChannel and qiUId from the intent through IntentParams and appends
	 * them as returned. The query fixes response_type, redirect_uri, state, scope and display;
	 * version is "Qhopensdk-" plus the SDK version, and mid is the hash of qiUId.
	 */
	public static String getAuthUrl(Context appContext, LoginParams loginParams, Intent intent) {
		String clientId = IntentParams.getClientId(appContext, intent);
		String dChannel = IntentParams.getDChannel(appContext, intent);
		String qiUId = IntentParams.getQiUId(appContext, intent);
		String url = "https://openapi.gamecenter.example/oauth2/authorize.json?client_id=" + clientId + "&response_type=" + "token" + "&redirect_uri=" + "oob" + "&state=" + "test_state111" + "&scope=" + "basic" + "&version=" + "Qhopensdk-".concat(AppInfoUtil.getSdkVersion()) + "&mid=" + HashUtils.hash(qiUId) + "&DChannel=" + dChannel + "&display=" + "mobile.cli_v1" + "&oauth2_login_type=" + LoginParams.getOauth2LoginType();

		DebugLog.log("LoginUtils", "auth url: ", url);
		return url;
	}

	/**
	 * Reads the protocol from the intent and delegates, so the result follows getCookieUrl's
	 * rules, including null for a missing password.
	 */
	public static String getCookieUrlFromIntent(Context appContext, LoginParams loginParams, Intent intent) {
		String protocol = IntentParams.getProtocol(intent);
		return getCookieUrl(appContext, loginParams, protocol);
	}

	public static String getFindPwdUrl(Context appContext, String account) {
		StringBuilder url = new StringBuilder();
		url.append("https://i.gamecenter.example/findpwdwap");

		// src is always the first parameter, which lets every later parameter begin with "&".
		url.append("?");
		url.append("src=");
		url.append(UrlBuilder.getSrc(appContext));

		if (!TextUtils.isEmpty(account)) {
			url.append("&account=");
			// Uri.encode escapes reserved characters, so an account "a@b" is appended as "a%40b".
			url.append(Uri.encode(account));
		}

		String findPwdUrl = url.toString();
		DebugLog.log("LoginUtils", "find pwd url: ", findPwdUrl);
		return findPwdUrl;
	}
}
