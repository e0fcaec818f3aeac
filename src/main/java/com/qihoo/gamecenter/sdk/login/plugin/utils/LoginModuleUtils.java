/*
 * Static helpers for a login plugin: parsing server replies, building signed and DES-encrypted
 * request URLs, opening pages in a container activity, network and device queries, keyboard and
 * text-span helpers, and screen scaling. Requests flow buildUrl → buildQueryString →
 * buildSignedParams. That path adds an rkey pair to the caller's list, signs with signParams, and
 * encrypts the sign plus extras through encryptParams and encryptDes. It returns a url pair and a
 * signid pair that buildQueryString joins. Encrypted replies come back through
 * parseRelationshipResult and decryptBase64Des. The one piece of shared state, screenScale, is
 * filled lazily on the first getScreenScale call.
 */
package com.qihoo.gamecenter.sdk.login.plugin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.core.util.HashUtils;
import com.qihoo.gamecenter.sdk.common.CallbackRegistry;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.stat.EventReporter;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.common.util.KeyEncoder;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.login.plugin.PluginConfig;
import com.qihoo.gamecenter.sdk.login.plugin.LoginStrings;
import com.qihoo.gamecenter.sdk.login.plugin.storage.PrefStore;
import com.qihoo.gamecenter.sdk.login.plugin.http.PluginHttpClient;
import com.qihoo.gamecenter.sdk.login.plugin.login.view.ClickableLinkSpan;
import com.qihoo.gamecenter.sdk.login.plugin.login.view.LoginView;
import com.qihoo.gamecenter.sdk.login.plugin.modules.LoginModule;
import com.qihoo.gamecenter.sdk.login.plugin.request.LoginUtils;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class LoginModuleUtils {

	/**
	 * Looked up by bytesToHex with a nibble index from 0 to 15 for every byte converted.
	 */
	private static final char[] HEX_DIGITS = {};
	/**
	 * Cached scale factor; a value of 0 or below means not yet computed, so getScreenScale
	 * recomputes until computeScreenScale stores a positive value.
	 */
	private static float screenScale = 0f;
	/**
	 * Seeded from the current time; read only by generateRandomId.
	 */
	private static Random random = new Random(System.currentTimeMillis());
	
	/**
	 * Checked by isWeakPassword with exact, case-sensitive whole-string equality, so "ABCDEF" does
	 * not match "abcdef".
	 */
	private static final String[] WEAK_PASSWORDS = { 
		"", "", "", "", "", "", "",
		"", "", "", "", "", "", "123abc", "0123456", "0123456789",
		"", "", "", "", "", "", "123123", "123789", "", "",
		"123456", "1234560", "123465", "1234567", "12345678", "123456789", "1234567890", "", "",
		"", "", "", "", "", "", "", "", "456456", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "000000", "111111", "11111111", "", "666666", "888888", "abcdef", "abcabc", "abc123",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "123456abc", "abc123456", "", ""
	};
	
	public static void setImmersiveMode(boolean enabled, Activity activity){
		AppInfoUtil.setImmersiveMode(enabled, activity);
	}
	
	/**
	 * Handles plaintext JSON replies, so raw and decoded hold the same string. Any nonzero errno
	 * is reported to EventReporter together with the url and the result's error message before the
	 * result is returned.
	 */
	public static ServerResult parseUserCenterResult(String tag, Context context, String res, String url){
		tag = "" + tag;
		DebugLog.info(tag,"checkUserCenterServerResult res = ", res, " url = ", url);
		ServerResult result = new ServerResult();
		result.raw = result.decoded = res;
		
		try {
			result.json = new JSONObject(res);
			// A missing top-level errno reads as -1 and triggers the nested lookup; for
			// {"content":{"errno":0}} the final errno is 0.
			result.errno = result.json.optInt("errno", -1);
			if (result.errno == -1) {
				// getJSONObject throws when "content" is absent, landing in the catch with errno
				// still -1 from the line above, so such a reply is reported as an error.
				result.errno = result.json.getJSONObject("content").optInt("errno", -1);
			}
		} catch (Exception e) {
			DebugLog.info(tag,"checkUserCenterServerResult Exception! ",e.getLocalizedMessage());
			DebugLog.error(TAG,"",e);
		}
		if(result.errno != 0){
			EventReporter.report(context, String.valueOf(result.errno), url, result.getErrorMessage(), false);
		}
		
		return result;
	}
	
	/**
	 * Like parseUserCenterResult, but the reply is first passed through decryptBase64Des with the
	 * given key. Only the top-level errno is read here; there is no fallback to a nested content
	 * object.
	 */
	public static ServerResult parseRelationshipResult(String tag, Context context, String res, String key, String url){
		tag = TAG + "_" + tag;
		DebugLog.info(tag,"checkRelationshipServerResult res = ", res);
		ServerResult result = new ServerResult();
		result.raw = res;
		
		try {
			// When decryption fails, decryptBase64Des returns the text itself (re-serialized if it
			// is JSON), so a plaintext JSON reply still parses here.
			result.decoded = decryptBase64Des(res,key);
			DebugLog.info(tag,"decoded = ", result.decoded);
			
			result.json = new JSONObject(result.decoded);
			
			result.errno = result.json.optInt("errno", -1);
			
		} catch (Exception e) {
			DebugLog.info(tag,"checkRelationshipServerResult Exception! ",e.getLocalizedMessage());
			DebugLog.error(TAG,"",e);
		}
		
		if(result.errno != 0){
			EventReporter.report(context, String.valueOf(result.errno), url, result.getErrorMessage(), false);
		}
		
		return result;
	}

	private static final String TAG = "LoginModuleUtils";

	/**
	 * Throws ClassCastException when the view does not also implement LoginModule.
	 */
	public static LoginModule asModule(LoginView view) {
		return (LoginModule) view;
	}

	/**
	 * Takes the first 8 characters of generateRandomHex; createDesKey relies on this length for
	 * its DES key.
	 */
	public static String generateShortId() {
		return generateRandomHex().substring(0, 8);
	}

	/**
	 * Produces {"errno":n,"errmsg":"..."}; with the Android JSONObject a null errmsg leaves the
	 * errmsg key out, and null is returned only if put throws.
	 */
	public static String toErrorJson(int errno, String errmsg) {
		try {
			JSONObject json = new JSONObject();
			json.put("errno", errno);
			json.put("errmsg", errmsg);
			return json.toString();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Hashes the platform-default bytes of text and renders the digest with bytesToHex; if the
	 * named algorithm is unavailable the input text is returned unchanged.
	 */
	public static String md5(String text) {
		try {
			MessageDigest msgDigest = MessageDigest.getInstance("");
			msgDigest.update(text.getBytes());
			byte[] digest = msgDigest.digest();
			return bytesToHex(digest);
		} catch (NoSuchAlgorithmException e) {
			DebugLog.error(TAG, "", e);
		}
		return text;
	}
	
	/**
	 * Decodes Base64 with default flags, DES-decrypts with the key bytes and reads the result as
	 * UTF-8. decryptDes returns null on failure, which makes the String constructor throw, so
	 * failures reach the fallbacks below.
	 */
	public static String decryptBase64Des(String text, String key){
		String result;
		try {
			byte[] base64decoded = Base64.decode(text, 0);
			result = new String(decryptDes(base64decoded, key.getBytes()),"UTF-8");
		} catch (Exception e) {
			try {
				// Fallback chain: a text that parses as JSON is returned re-serialized, and
				// anything else is returned exactly as given.
				JSONObject json = new JSONObject(text);
				result =  json.toString();
			} catch (Exception e2) {
				result =  text;
			}
		}
		return result;
	}
	
	/**
	 * Pair used both for signing and for URL building; toString joins name and value with no
	 * separator (name "a", value "1" gives "a1"), or gives the name alone when the value is empty.
	 */
	public static class NameValuePair {
		private String name;
		private String value;

		public NameValuePair(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public String toString() {
			return TextUtils.isEmpty(value) ? name : name + value;
		}
	}
	
	/**
	 * Expects exactly the two pairs buildSignedParams returns, url first and signid second, and
	 * joins them as "<url>&signid=<url-encoded cipher>". Any other list size yields an empty
	 * string.
	 */
	public static String buildQueryString(String accessToken, List parameters,
			List encryptedParameters, List encryptedParamExtras, String key) {
		StringBuilder builder = new StringBuilder();
		List<NameValuePair> nameValuePairs = buildSignedParams(accessToken,
				parameters, encryptedParameters, encryptedParamExtras, key);
		if ((nameValuePairs != null) && (nameValuePairs.size() == 2)) {
			builder.append((nameValuePairs.get(0)).getValue());
			builder.append("&");
			StringBuilder currentBuilder = new StringBuilder();
			// An empty signid value appends only the name "signid", with no "=".
			if (TextUtils.isEmpty((nameValuePairs.get(1)).getValue()))
				builder.append((nameValuePairs.get(1)).getName());
			else
				builder.append(currentBuilder
						.append((nameValuePairs.get(1)).getName())
						.append("=")
						.append(URLEncoder.encode((nameValuePairs.get(1))
								.getValue())).toString());
		}

		return builder.toString();
	}

	/**
	 * Order-independent signature: each pair's toString is collected, sorted in natural String
	 * order and concatenated before hashing. For pairs (b,2) and (a,1) the hashed input is "a1b2";
	 * duplicate pairs are kept.
	 */
	public static String signParams(List<NameValuePair> parameters) {
		List<String> list = new ArrayList<String>();
		for (Iterator<NameValuePair> iterator = parameters.iterator(); iterator.hasNext();) {
			NameValuePair nameValuePair = iterator.next();
			String str = nameValuePair.toString();
			list.add(str);
		}

		Collections.sort(list);
		StringBuilder builder = new StringBuilder();
		Iterator<String> iterator = list.iterator();

		while (iterator.hasNext())
			builder.append(iterator.next());

		return HashUtils.hash(builder.toString());
	}

	/**
	 * Side effect: an rkey pair is appended to plainParams itself, so the list must be mutable and
	 * reusing it adds a second rkey. extraParams enter the signature only; extraSignParams are
	 * encrypted with the sign into signid; plainParams alone form the url.
	 */
	public static List<NameValuePair> buildSignedParams(String token,
			List<NameValuePair> plainParams, List<NameValuePair> extraParams,
			List<NameValuePair> extraSignParams, String key) {
		List<NameValuePair> signed = new ArrayList<LoginModuleUtils.NameValuePair>();
		// rkey is the Base64 (default flags) of KeyEncoder's transform of the key bytes; a null
		// key throws here.
		byte[] rkey = KeyEncoder.encode(key.getBytes());

		StringBuilder builder;
		String encodedKey = new String(Base64.encode(rkey, 0));
		NameValuePair nameValuePair = new NameValuePair("rkey", encodedKey);
		// Added before signing so that rkey is covered by the sign and also appears in the url.
		plainParams.add(nameValuePair);
		byte[] encrypted = null;
		String sign = null;

		if ((extraParams != null) && (!extraParams.isEmpty())) {
			List<NameValuePair> paramsCopy = new ArrayList<NameValuePair>();
			paramsCopy.addAll(plainParams);
			paramsCopy.addAll(extraParams);
			sign = signParams(paramsCopy);
		} else {
			sign = signParams(plainParams);
		}
		nameValuePair = new NameValuePair("sign", sign);

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(nameValuePair);

		// These pairs travel only inside the encrypted signid and are not part of the signature
		// input.
		if ((extraSignParams != null) && (!extraSignParams.isEmpty())) {
			parameters.addAll(extraSignParams);
		}

		// Encrypts "sign=<sign>&name=value..." with the same key used for rkey.
		encrypted = encryptParams(parameters, key);
		String cipher = new String(Base64.encode(encrypted, 0));
		builder = new StringBuilder();
		// The token is the url prefix, and the first name=value follows it with no separator added
		// here.
		builder.append(token);
		int size = plainParams.size();
		for (int idx = 0; idx < size; idx++) {
			// An empty value still emits "name=", and non-empty values are URL-encoded with the
			// platform default encoding.
			if (TextUtils.isEmpty((plainParams.get(idx)).getValue()))
				builder.append((plainParams.get(idx)).getName() + "=");
			else
				builder.append((new StringBuilder())
						.append((plainParams.get(idx)).getName()).append("=")
						.append(URLEncoder.encode((plainParams.get(idx)).getValue()))
						.toString());
			// Separator goes between pairs only, so no trailing "&" is produced.
			if (idx != size - 1) {
				builder.append("&");
			}
		}

		signed.add(new NameValuePair("url", builder.toString()));
		signed.add(new NameValuePair("signid", cipher));

		return signed;
	}


    /**
     * Hides the soft keyboard only when there is a focused view with a window token and an input
     * manager; otherwise it does nothing.
     */
    public static void hideKeyboard(Activity activity) {
	    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    View currentFocus = activity.getCurrentFocus();
	    if (currentFocus != null && imm != null) {
	        IBinder windowToken = currentFocus.getWindowToken();
	        if (windowToken != null) {
	        	imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
	        }
	    }
	}

	/**
	 * Emits two characters per byte, high nibble first. Masking with 0xF0 before the unsigned
	 * shift keeps the index in 0..15 for negative bytes: 0xAB (-85) gives indexes 10 and 11.
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder(2 * bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			builder.append(HEX_DIGITS[((0xF0 & bytes[i]) >>> 4)]);
			builder.append(HEX_DIGITS[(0xF & bytes[i])]);
		}
		return builder.toString();
	}

	public static int dipToPx(Context context, float dipValue) {
		return AppInfoUtil.toPixels(context, dipValue);
	}

	/**
	 * Hides the keyboard, then shows a network toast and returns when offline. Otherwise it opens
	 * a fixed web page in the container activity of this app's package, passing the landscape flag
	 * as screen_orientation.
	 */
	public static void openExperiencePlan(Activity activity, boolean landscape) {
		hideKeyboard(activity);
		if(!LoginModuleUtils.isNetworkAvailable(activity)){
			ToastUtil.show(activity, LoginStrings.getString(LoginStrings.StringId.network_not_connected));
			return;
		}
		try {
			// Looking the class up by name means an absent container class raises
			// ClassNotFoundException, which the catch below logs instead of crashing.
			Class<?> clz = Class.forName("com.qihoo.gamecenter.sdk.activity.ContainerActivity");
			if (clz != null) {
				Intent intent = new Intent();
				intent.putExtra("function_code", 263);
				intent.putExtra("WEBVIEW_LAYER_EXTRA_TITLE", "Nova用户体验改进计划");
				intent.putExtra("WEBVIEW_LAYER_EXTRA_URL", "http://game-portal.example/htmlpage/ue_plan.html");
				intent.putExtra("WEBVIEW_LAYER_EXTRA_LOAD_URLDATA", false);
				intent.putExtra("screen_orientation",landscape);
				intent.putExtra("is_in_sdk_call", true);
				intent.setClassName(activity.getPackageName(), clz.getName());
				activity.startActivity(intent);
			}
		} catch (Exception e) {
			DebugLog.error(TAG,"",e);
		}
	}

	/**
	 * Requires context to be an Activity or the cast throws; it hides with flag 0 whenever some
	 * view has focus.
	 */
	public static void hideKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		View currentFocus = ((Activity)context).getCurrentFocus();
		if(currentFocus != null){
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}

	/**
	 * Codes 1 to 4 always show a bottom short toast, code 5 shows it only when showNetToast is
	 * true, and every other code shows nothing.
	 */
	public static void showToastByCode(Context context, int errno, String message, boolean showNetToast) {
		switch (errno) {
		case 1:
		case 2:
		case 3:
		case 4:
			ToastUtil.show(context, message, Toast.LENGTH_SHORT, Gravity.BOTTOM);
			break;
		case 5:
			if (showNetToast) {
				ToastUtil.show(context, message, Toast.LENGTH_SHORT, Gravity.BOTTOM);
			}
			break;
		}
	}

	/**
	 * Registers the callback and passes its id as callback_id, then targets the container activity
	 * in the caller's package. FLAG_ACTIVITY_NEW_TASK is added for non-Activity contexts, which
	 * Android requires when starting an activity from outside an activity. Any exception is logged
	 * and swallowed.
	 */
	public static void invokeSdkActivity(Context context, Intent intent,
			IDispatcherCallback callback) {
		DebugLog.info(TAG, "invokeSdkActivityInterface Entry!");
		try {
			DebugLog.info(TAG, "invokeSdkActivityInterface fcode = ",
					intent.getIntExtra("function_code", 0));
			if (callback != null)
				intent.putExtra("callback_id", CallbackRegistry.register(callback));
			if (!(context instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClassName(context,
					"com.qihoo.gamecenter.sdk.activity.ContainerActivity");
			context.startActivity(intent);
		} catch (Exception e) {
			DebugLog.error(TAG, "invokeSdkActivityInterface error!",e);
		}
	}

	/**
	 * Joins pairs as name=value separated by "&", with no URL encoding, so a null value becomes
	 * the text "null". The joined string's platform-default bytes are then DES-encrypted.
	 */
	public static byte[] encryptParams(List<NameValuePair> params, String key) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < params.size(); ++i) {
			NameValuePair nameValuePair = params.get(i);
			builder.append(nameValuePair.getName() + "=" + nameValuePair.getValue());
			if (i != params.size() - 1) {
				builder.append("&");
			}
		}

		return encryptDes(builder.toString().getBytes(), key.getBytes());
	}

	/**
	 * DES in CBC mode with PKCS5 padding, where the same key bytes serve as both key and IV, so
	 * decryptDes must receive the identical bytes. DES needs an 8-byte key and IV, which
	 * createDesKey's 8 ASCII hex chars provide. Null or empty content and any failure return null.
	 */
	public static byte[] encryptDes(byte[] content, byte[] key) {
		byte[] bResult = null;
		try {
			if ((content != null) && (content.length > 0)) {
				IvParameterSpec iv = new IvParameterSpec(key);

				SecretKeySpec skeySpec = new SecretKeySpec(key, "DES");

				Cipher cip = Cipher.getInstance("DES/CBC/PKCS5Padding");
				cip.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
				bResult = cip.doFinal(content);
			}

		} catch (Throwable th) {
			th.printStackTrace();
			DebugLog.error(TAG, "encryptDES error: ", th);
		}
		return bResult;
	}

	/**
	 * Returns an empty string on any failure. That includes empty content, because encryptDes then
	 * returns null and Base64.encode throws on it.
	 */
	public static String encryptDesBase64(String content, String key) {
		String result = "";
		try {
			result = new String(Base64.encode(encryptDes(content.getBytes(), key.getBytes()), 0));
		} catch (Throwable tr) {
			DebugLog.error(TAG, "", tr);
		}
		return result;
	}

	/**
	 * SHOW_IMPLICIT requests the keyboard as an implicit request; the view should normally hold
	 * focus for it to appear.
	 */
	public static void showKeyboard(Context context, View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null)
			inputMethodManager.showSoftInput(view,
					InputMethodManager.SHOW_IMPLICIT);
	}

	public static void saveLoginAccount(Context context, String account) {
		DebugLog.info(TAG, "saveQTLoginAccount Entry account : " + account);
		AccountStore.saveAccount(context, account);
	}

	/**
	 * Skips null or already closed cursors and swallows any failure from close.
	 */
	public static void closeCursor(Cursor cursor) {
		if ((cursor != null) && (!cursor.isClosed()))
			try {
				cursor.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
	}

	/**
	 * Swallows any failure from close so cleanup paths never throw.
	 */
	public static void closeDatabase(SQLiteDatabase db) {
		if (db != null)
			try {
				db.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
	}

	/**
	 * The click range and the underline/colour range are given separately so they may differ.
	 * EXCLUSIVE_EXCLUSIVE keeps text inserted at the range edges outside the spans. If spanstr or
	 * linkSpan is null, the text view is left untouched.
	 */
	public static void setClickableSpan(TextView textView,
			SpannableString spanstr, ClickableLinkSpan linkSpan,
			int underlineStartIndex, int underlineEndIndex,
			int spanStartIndex, int spanEndIndex) {
		if ((spanstr == null) || (linkSpan == null)) {
			return;
		}
		spanstr.setSpan(linkSpan, spanStartIndex, spanEndIndex,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanstr.setSpan(new UnderlineSpan(), underlineStartIndex,
				underlineEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 下划线
		spanstr.setSpan(new ForegroundColorSpan(
				Color.parseColor("")),
				underlineStartIndex, underlineEndIndex,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(spanstr);
		// LinkMovementMethod is what routes touches to the ClickableSpan; without it the link
		// would not respond.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Picks a UI scale from the screen size in dp, using two thirds of the width in landscape and
	 * the full width in portrait. Example: landscape 960x540 dp gives target 640, bucket 15/8 =
	 * 1.875, and at density 1.5 the result is 1.875 / 1.5 = 1.25. Portrait 360 dp gives 1.0.
	 */
	public static void computeScreenScale(Activity activity) {
		int[] size = getScreenSize(activity);
		int scaleTarget;
		if (size[0] > size[1]) {
			// Integer arithmetic, so 1000 * 2 / 3 gives 666.
			scaleTarget = size[0] * 2 / 3;
		} else {
			scaleTarget = size[0];
		}

		// target scale expressed in eighths
		int eighths;
		if (scaleTarget < 480) {
			eighths = 8;
		} else if (scaleTarget < 600) {
			eighths = 12;
		} else if (scaleTarget < 720) {
			eighths = 15;
		} else {
			eighths = 18;
		}

		float scale = eighths / 8.0f;
		float dm = activity.getResources().getDisplayMetrics().density;
		// A bucket scale not above the device density, or a density below 1, resets to 1.0.
		// Portrait at density 3 with bucket 1.0 therefore stays 1.0.
		if (dm >= 1.0f && scale > dm) {
			scale /= dm;
		} else {
			scale = 1.0f;
		}
		DebugLog.info(TAG, ""+scale+""+dm+""+scaleTarget+""+size[1]);
		screenScale = scale;
	}


	/**
	 * The activity is used only on the first call, or while no positive scale has been computed.
	 */
	public static float getScreenScale(Activity activity) {
		if (screenScale <= 0.0f) {
			computeScreenScale(activity);
		}
		return screenScale;
	}
	
	/**
	 * Returns {width, height} in dp, each pixel count divided by density and truncated toward
	 * zero.
	 */
	public static int[] getScreenSize(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		float density = metrics.density;
		width = (int) ((width) / density);
		height = (int) ((height) / density);
		return new int[] { width, height };
	}

	public static float scaleDimension(Context context, float dimension) {
		// The cast runs on every call, so a non-Activity context always throws ClassCastException.
		return dimension * getScreenScale((Activity) context);
	}

	/**
	 * Same flow as openExperiencePlan, opening the agreement page instead.
	 */
	public static void openUserAgreement(Activity activity, boolean landscape) {
		hideKeyboard(activity);
		if(!LoginModuleUtils.isNetworkAvailable(activity)){
			ToastUtil.show(activity, LoginStrings.getString(LoginStrings.StringId.network_not_connected));
			return;
		}
		try {
			Class<?> clz = Class.forName("com.qihoo.gamecenter.sdk.activity.ContainerActivity");
			if (clz != null) {
				Intent intent = new Intent();
				intent.putExtra("function_code", 263);
				intent.putExtra("WEBVIEW_LAYER_EXTRA_TITLE", "产品许可协议");
				intent.putExtra("WEBVIEW_LAYER_EXTRA_URL", "http://game-portal.example/htmlpage/prod_use_agreement.html");
				intent.putExtra("WEBVIEW_LAYER_EXTRA_LOAD_URLDATA", false);
				intent.putExtra("screen_orientation",landscape);
				intent.putExtra("is_in_sdk_call", true);
				intent.setClassName(activity.getPackageName(), clz.getName());
				activity.startActivity(intent);
			}
		} catch (Exception e) {
			DebugLog.error(TAG,"",e);
		}
	}

	public static int clearFlag(int orig, int flag) {
		// Example: orig 0b1011 with flag 0b0010 gives 0b1001.
		return orig & ~flag;
	}
	

	public static boolean hasFlag(int orig, int flag) {
		// True only when every bit of flag is set: orig 0b0101 with flag 0b0011 gives false, and
		// flag 0 always gives true.
		return ((orig & flag) == flag);
	}

	/**
	 * True when any network interface is connected or connecting; a missing manager, a null list
	 * or any thrown error gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(cm == null){
				return false;
			}
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if(info == null){
				return false;
			}
			for (int i = 0; i < info.length; i++) {
				if (info[i].isConnectedOrConnecting()) {
					return true;
				}
			}
		} catch (Throwable e) {
		}

		return false;
	}

	/**
	 * Shows the toast only when offline and returns the availability itself, so callers can both
	 * warn and branch; reportStr is not used here.
	 */
	public static boolean checkNetworkAndToast(Context context,String toastStr,String reportStr) {
		boolean netWorkConnect = isNetworkAvailable(context);
		if(!netWorkConnect){
			try {
				ToastUtil.show(context, toastStr, Toast.LENGTH_SHORT, Gravity.BOTTOM);
			} catch (Exception e) {
				DebugLog.error(TAG,"",e);
			}
		}
		return netWorkConnect;
	}

	public static boolean hasSavedAccount(Context context, String account) {
		return AccountStore.hasAccount(context, account);
	}

	/**
	 * Returns an empty string on any failure and decodes with the platform default charset.
	 * decryptBase64Des instead uses UTF-8 and falls back to the input text.
	 */
	public static String decryptDesBase64(String content, String key) {
		String deres = "";
		try {
			deres = new String(decryptDes(Base64.decode(content.getBytes(), 0), key.getBytes()));
		} catch (Throwable tr) {
		}
		return deres;
	}

	/**
	 * Mirror of encryptDes with the same key-as-IV rule; null or empty content and any failure
	 * silently yield null.
	 */
	public static byte[] decryptDes(byte[] content, byte[] key) {
		byte[] bResult = null;
		try {
			if ((content != null) && (content.length > 0)) {
				IvParameterSpec iv = new IvParameterSpec(key);
				SecretKeySpec skeySpec = new SecretKeySpec(key, "DES");

				Cipher cip = Cipher.getInstance("DES/CBC/PKCS5Padding");
				cip.init(Cipher.DECRYPT_MODE, skeySpec, iv);

				bResult = cip.doFinal(content);
			}
		} catch (Throwable th) {
		}
		return bResult;
	}

	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Opens the url in the container activity's page mode with the bottom bar hidden. Unlike the
	 * open* helpers above it skips the network check and keyboard hiding. Start failures are
	 * logged.
	 */
	public static void openWebUrl(Context context, String url) {
		Intent intent = new Intent();
		intent.putExtra("function_code", 2049);
		intent.putExtra("hide_bottom_bar", true);
		intent.putExtra("page_url", url);
		intent.putExtra("is_in_sdk_call", true);
		try {
			intent.setClassName(context, "com.qihoo.gamecenter.sdk.activity.ContainerActivity");
			if (!(context instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Throwable e) {
			e.printStackTrace();
			DebugLog.info(TAG, "openWebUrl error: ", e);
		}
	}

	/**
	 * The raw line number is normalized by parsePhoneNumber, so the result may be null; a
	 * SecurityException from the telephony call is not caught here.
	 */
	public static String getPhoneNumber(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return parsePhoneNumber(telephonyManager.getLine1Number());
	}

	/**
	 * Null or empty input gives false; otherwise the whole string must match the pattern.
	 */
	public static boolean isValidPhoneNumber(String phoneNumber){
		if(TextUtils.isEmpty(phoneNumber)){
			return false;
		}
		Pattern p = Pattern.compile("");
		Matcher m = p.matcher(phoneNumber);
		if (m.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Trims the input and strips non-digit characters, then requires at least 11 digits. It keeps
	 * only the last 11 and returns them when they fully match the pattern, else null. Example:
	 * "+12 345-678-90123" becomes 13 digits, and "34567890123" is checked.
	 */
	public static String parsePhoneNumber(String number) {
		if (number == null) {
			return null;
		}
		number = number.trim();
		if (!isDigitsOnly(number)) {
			StringBuilder b = new StringBuilder();
			int i = number.length();

			// Walking backwards and inserting at index 0 keeps the digits in their original order.
			while (--i >= 0) {
				char c = number.charAt(i);
				if (Character.isDigit(c)) {
					b.insert(0, c);
				}
			}
			number = b.toString();
		}
		if (number.length() < 11) {
			return null;
		}
		number = number.substring(number.length() - 11);
		Pattern p = Pattern.compile("");
		Matcher m = p.matcher(number);
		if (m.matches()) {
			return number;
		} else {
			return null;
		}
	}

	public static boolean isDigitsOnly(String str) {
		// The star also matches an empty string, so "" counts as digits only.
		Pattern p = Pattern.compile("[0-9]*");
		Matcher m = p.matcher(str);
		if (m.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks only the Wi-Fi interface; connecting counts as connected.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	/**
	 * Any failure, including an unknown package, is logged and gives null.
	 */
	public static PackageInfo safeGetPackageInfo(Context context, String packageName) {
		try {
			PackageManager packageManager = context.getPackageManager();
			return packageManager.getPackageInfo(packageName,0);
		} catch (Throwable e) {
			DebugLog.info(TAG, "get pkg info error!"," pkg: ",packageName, " error: ", e);
		}
		return null;
	}
	
	public static String getAppKey() {
        return PluginConfig.APP_KEY;
    }

	public static String getAppIdString() {
	    return String.valueOf(PluginConfig.APP_ID);
	}
	
	/**
	 * Requires an Activity context; true only for exactly the medium density bucket, not for
	 * nearby densities.
	 */
	public static boolean isMdpi(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		DebugLog.info(TAG,"MDpi = " + dm.densityDpi);
		return dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM;
	}
	
	/**
	 * 16 random bytes become 32 hex characters through bytesToHex. If any step throws, the current
	 * time in milliseconds is returned as a shorter decimal string.
	 */
	public static String generateRandomHex() {
		try {
			SecureRandom random = SecureRandom.getInstance("");
			byte data[] = new byte[16];
			random.nextBytes(data);
			return bytesToHex(data);
		} catch (Throwable ex) {
			return Long.toString(System.currentTimeMillis());
		}
	}
    
    public static final String[] SPECIAL_CHARS = {
            "-", " ", "~", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")",
            "+", "="
    };
    
    /**
     * A null password never matches, since equals(null) is false for every entry.
     */
    public static boolean isWeakPassword(String password) {
        for (String item : WEAK_PASSWORDS) {
            if (item.equals(password)) {
                return true;
            }
        }
        return false;
    }

    public static String formatText(String text) {
        return AppInfoUtil.formatText(text);
    }
    
    /**
     * Tries the telephony device id, then the Wi-Fi MAC address, then the literal "default", so
     * the result is never null or empty. Telephony errors are swallowed.
     */
    public static String getDeviceId(Context context) {       
        String deviceId = null;
        try{
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null){
                deviceId = tm.getDeviceId();
            }
        }catch(Exception e){}
        if (TextUtils.isEmpty(deviceId)){
            deviceId = getMacAddress(context);
        }
        if (TextUtils.isEmpty(deviceId)){
            deviceId = "default";
        }
        return deviceId;
    }
    
    /**
     * Returns null when Wi-Fi info is unavailable or any exception occurs.
     */
    public static String getMacAddress(Context context) { 
        String mac = null; 
        try{
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo(); 
            if (wifiInfo != null){
                mac = wifiInfo.getMacAddress(); 
            }
        }catch(Exception e){} 
        return mac; 
    }
    
    public static String generateRandomId(){
        String randomId = generateRandomHex();
        // Keeps only the first 10 characters of a longer id.
        if(randomId != null && randomId.length() > 10){
            randomId = randomId.substring(0, 10);
        }
        if(randomId == null){
            randomId = String.valueOf((random.nextLong() % 10000000000l + 10000000000l) % 10000000000l);
        }
        for(int i = 0; i < (10 - randomId.length()); ++i){
            randomId = "0" + randomId;
        }
        return randomId;
    }
    
    /**
     * True only for SIM_STATE_READY; every other state, such as absent or locked, gives false.
     */
    public static boolean isSimReady(Context context) {
        int simState = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
        if (TelephonyManager.SIM_STATE_READY == simState) {
            DebugLog.info(TAG, "simState = "+simState);
            return true;
        }
        return false;
    }
    
    /**
     * Needs a current token and a stored value keyed by that token in PrefStore, then fetches a
     * new access_token from the auth URL. On success the token in LoginState is replaced and the
     * new token is stored under the stored value as key. Any missing step or thrown error returns
     * false.
     */
    public static boolean autoRelogin(Context context) {
        String token = LoginState.getToken();
        if (TextUtils.isEmpty(token)) return false;
        
        String tmp = PrefStore.getInstance(context).get(token);
        if (TextUtils.isEmpty(tmp)) return false;
        
        String url = LoginUtils.getAuthUrl(context, null, null);
        DebugLog.info(TAG, "relogin auth url: ", url);
        
        if (TextUtils.isEmpty(url)) return false;
        
        try {
            String response = PluginHttpClient.request(context, url, 3, false);
            DebugLog.info(TAG, "relogin auth res received");
            JSONObject json = new JSONObject(response);
            String access_token = json.optString("access_token", "");
            
            if (TextUtils.isEmpty(access_token)) return false;
            
            LoginState.setToken(access_token);
            // Writes under tmp, the value previously stored for the old token, not under the old
            // token itself.
            PrefStore.getInstance(context).put(tmp, access_token);
            return true;
        } catch (Throwable e) {
            DebugLog.warn(TAG, e.getLocalizedMessage());
        }
        
        return false;
    }

    public static String createNonce() {
        return generateUuid();
    }

    /**
     * Eight hex characters are 8 ASCII bytes, the DES key and IV length encryptDes and decryptDes
     * need.
     */
    public static String createDesKey() {
        return generateShortId();
    }

    /**
     * Same as buildQueryString; the raw Lists must hold NameValuePair items and the first must be
     * mutable.
     */
    public static String buildUrl(String accessToken, List parameters, List encryptedParameters,
            List encryptedParamExtras, String key) {
        return buildQueryString(accessToken, parameters, encryptedParameters, encryptedParamExtras, key);
    }

    public static String getSdkVersion() {
        return AppInfoUtil.getSdkVersion();
    }
}
