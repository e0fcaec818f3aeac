/*
 * Builds the signed payment-gateway URL and starts the pay, customer-service and menu screens by
 * relaunching a clone of the incoming intent with a function code. buildPayUrl chooses a base
 * address from the order source or a free-way flag, then appends the query from buildSignParams.
 * That method gathers intent extras, app identity, and device, quick-pay and risk-control data
 * into a sorted map, which AppInfoUtil.buildSignedQuery turns into a signed query using the app's
 * sign key. getResultText wraps a result code and its text as a JSON string, and two helpers test
 * for an installed package or an intent extra.
 */
package com.qihoo.gamecenter.sdk.pay.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.res.StringRes;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.util.ResultBuilder;
import com.qihoo.gamecenter.sdk.common.util.SdkConfig;
import com.qihoo.gamecenter.sdk.pay.info.PayInfoProvider;

import java.util.Set;
import java.util.TreeMap;

public class PayHelper {

    public static String getResultText(int resultCode) {
         
        // Codes not matched below keep this unknown-error text; for example 0 gives the
        // pay-succeed string, 4010201 a fixed literal, and 7 the unknown-error text, each wrapped
        // by ResultBuilder together with the code.
        String resultText = StringRes.getString(StringRes.StringKey.unknown_error);
        
        switch (resultCode) {
        
        case 4010201:
            resultText = "token已失效";
            break;
            
        case 0:
            resultText = StringRes.getString(StringRes.StringKey.pay_succeed);
            break;

        case 1:
            resultText = StringRes.getString(StringRes.StringKey.pay_fail);
            break;

        case -1:
            resultText = StringRes.getString(StringRes.StringKey.pay_cancel);
            break;

        case -2:
            resultText = StringRes.getString(StringRes.StringKey.pay_proceeding);
            break;

        }

        return ResultBuilder.buildResult(resultCode, resultText, null).toString();
    }

    /**
     * @return 生成支付网关的地址
     */
    public static String buildPayUrl(Context context, Intent intent, boolean wallet) {
        
        String baseUrl = getBaseUrl(context, intent, wallet);
        
        // The free-way address replaces the chosen base entirely, but the query is built the same
        // way; every base address ends in ? or &, so the query is appended directly.
        if (PayUtils.isFreeWayPay(intent)) {
            baseUrl = "https://pay-api.example/simple/free_way_pay.json?";
        }

        String query = buildQuery(context, intent, wallet);
        DebugLog.info("PayHelper","generatePayUrl=" + baseUrl);
        baseUrl += query;
        
        return baseUrl;
    }

    public static void startPayActivity(Activity activity, Intent srcIntent) {
        
        Bundle extras = new Bundle();
        extras.putInt("function_code", 1032);
        extras.putBoolean("is_in_sdk_call", true);
        // The clone carries every extra of the source intent; function_code 1032 sets this launch
        // apart from the 2057 and 1028 launches below, and the result returns with request code
        // 108.
        Intent intent = (Intent) srcIntent.clone();
        intent.putExtras(extras);
        DebugLog.debug("PayHelper", "payamount:" + intent.getStringExtra("pay_amount"));
        activity.startActivityForResult(intent, 108);
    }
    
    public static void startCustomerService(Activity activity, Intent srcIntent, String tabIndex) {
        
        int tab = 0;
        try {
            // A missing or non-numeric tabIndex leaves tab at 0: "2" gives 2, while "x" throws
            // NumberFormatException, which is swallowed.
            tab = !TextUtils.isEmpty( tabIndex ) ? Integer.valueOf( tabIndex ) : tab;
        } catch (Exception e) {
        }
        DebugLog.debug("PayHelper", "startCustomerService --> tab = ", tab );
        
        Bundle extras = new Bundle();
        extras.putInt("function_code", 2057);
        extras.putInt("custom_service_default_tab", tab );
        extras.putBoolean("is_in_sdk_call", true);
        Intent intent = (Intent) srcIntent.clone();
        intent.putExtras(extras);
        activity.startActivityForResult(intent, 107);
    }

    public static void startMenuPage(Activity activity, Intent srcIntent, String checkedMenu) {

        Bundle extras = new Bundle();
        extras.putInt("function_code", 1028);
        extras.putString("checked_menu", checkedMenu);
        extras.putBoolean("is_in_sdk_call", true);
        Intent intent = (Intent) srcIntent.clone();
        intent.putExtras(extras);
        // Unlike the two launchers above this uses startActivity, so no result comes back.
        activity.startActivity(intent);
    }
    
    /**
     * 判断是否安装某个包
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        
        boolean rst = false;
        PackageManager pm = context.getPackageManager();
        try {
            // Any failure, including NameNotFoundException for a package that is not installed,
            // yields false.
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            rst = pInfo != null;
        } catch (Throwable e) {
            rst = false;
        }
        return rst;
    }
    
    /**
     * 获得组装好的请求参数
     * 
     * @param context
     * @param intent
     * @param wallet
     * @return
     */
    private static String buildQuery(Context context, Intent intent, boolean wallet) {
            
        return buildSignParams(context, intent, wallet);
    }

    /**
     * 参与生成签名的参数
     * @param intent
     * @param context
     * @param wallet
     * @return
     */
    private static String buildSignParams(Context context, final Intent intent, boolean wallet) {
        
        // The TreeMap keeps keys in sorted order, so parameters reach buildSignedQuery in a fixed
        // order whatever the insertion order.
        TreeMap<String, String> params = new TreeMap<String, String>();
        String userId = intent.getStringExtra("qihoo_user_id");
        // Without a user id the m2 id is sent instead, so exactly one of user_id and m2_id is
        // present.
        if (TextUtils.isEmpty(userId)) {
            params.put("m2_id", AppInfoUtil.getM2Id(context));
        } else {
            params.put("user_id", userId);
        }
        // Missing extras go in as null values; how they are rendered is left to buildSignedQuery.
        params.put("access_token", intent.getStringExtra("access_token"));
        params.put("amount", intent.getStringExtra("pay_amount"));
        params.put("app_ext1", intent.getStringExtra("app_ext_1"));
        params.put("app_ext2", intent.getStringExtra("app_ext_2"));
        params.put("app_key", AppInfoUtil.getAppKey(context));
        params.put("app_order_id", intent.getStringExtra("app_order_id"));
        params.put("app_uid", intent.getStringExtra("app_user_id"));
        params.put("app_uname", intent.getStringExtra("app_user_name"));
        params.put("bank_code", intent.getStringExtra("bank_code"));
        params.put("pay_mode", "21");
        
        params.put("notify_uri", intent.getStringExtra("notify_uri"));
        params.put("order_source", intent.getStringExtra("order_source_real"));
        params.put("ipay_new_version", "Y");
        String return_uri = intent.getStringExtra("return_uri");
        // Optional keys such as return_uri, token_id and order_token are added only when
        // non-empty, so they are left out of the query rather than sent empty.
        if (!TextUtils.isEmpty(return_uri)) {
            params.put("return_uri", return_uri);
        }
        params.put("platform_id", "2");
        params.put("product_id", intent.getStringExtra("product_id"));
        params.put("product_name", intent.getStringExtra("product_name"));
        params.put("sign_type", "md5");
        params.put("src", AppInfoUtil.getSrc(context));
        params.put("sign_attr", "1");
        params.put("ret_orderid", "1");
        params.put("crypt_type", "rsa");
        params.put("is_qiku", CurrentUser.isSecureFlag() ? "1" : "0");
        params.put("channel", AppInfoUtil.getChannel(context));

        String bankCode = intent.getStringExtra("bank_code");

		String reqTokenId = intent.getStringExtra("token_id");
		String reqOrderToken = intent.getStringExtra("order_token");
 		if(!TextUtils.isEmpty(reqTokenId)) {
 			params.put("token_id", reqTokenId);
 		} 
		if(!TextUtils.isEmpty(reqOrderToken)) {
			params.put("order_token", reqOrderToken);
		}

        // Coupon and balance fields are sent only when a bank code is set, the order is not a
        // mail-platform one (wallet flag or order_source "1"), and isCouponExempt rejects the
        // amount. For example: bank code set, wallet false, order_source "0", amount not exempt
        // sends coupon_code and coupon_amount, plus qcoin_amount and yaphonepwd_token when
        // use_qihoobi is true.
        if (!TextUtils.isEmpty(bankCode)) {

            long amount = 0L;
            try {
                // A missing or unparsable pay_amount leaves amount at 0 before the exemption
                // check.
                amount = Long.parseLong( intent.getStringExtra("pay_amount") );
            } catch (Exception e) {
            }
            
            boolean isMailPlatform = wallet || "1".equals(intent.getStringExtra("order_source"));

            if (!isMailPlatform) {
                
                if (!PayUtils.isCouponExempt(amount)) {

                    params.put("coupon_code", intent.getStringExtra("coupon_id")); // 使用券
                    params.put("coupon_amount", intent.getStringExtra("coupon_amount")); // 使用券
                    if (intent.getBooleanExtra("use_qihoobi", false)) {
                        params.put("qcoin_amount", intent.getStringExtra("qihoo_amount"));
                        params.put("yaphonepwd_token", intent.getStringExtra("pay_token"));
                    }
                }
            }
        }
        
        // 设备信息
        String deviceInfoJson = AppInfoUtil.getDeviceInfo(context);
        if (!TextUtils.isEmpty(deviceInfoJson)) {
            params.put("device_info", deviceInfoJson);
        }
        
        // 快捷支付信息
        String quickInfoJson = PayInfoProvider.getQuickInfo(context);
        if (!TextUtils.isEmpty(quickInfoJson)) {
            params.put("quick_info", quickInfoJson);
        }
        
        // 风控要的参数
        String riskControlJson = PayInfoProvider.getRiskControlInfo(context);
        if (!TextUtils.isEmpty(riskControlJson)) {
            params.put("risk_control", riskControlJson);
        }
        
        if (SdkConfig.statEnabled) {
            // st holds the time elapsed since the last TimingReporter.resetTimer, tagged with ui
            // "1".
            params.put("st", TimingReporter.buildStatParams("1"));
        }
        
        String token = AppInfoUtil.getSignKey(context);

        // The finished parameter map and the sign key go to buildSignedQuery, whose result is the
        // whole query returned to buildPayUrl.
        String query = AppInfoUtil.buildSignedQuery(params, token);

        return query;
    }

    public static boolean hasExtra(Intent srcIntent, String key) {
        
        // A null intent, a null key or an intent without extras all return false.
        if (srcIntent == null || key == null) {
            return false;
        }
        
        Bundle extras = srcIntent.getExtras();
        if (extras == null) {
            return false;
        }
        Set<String> keySet = extras.keySet();
        boolean hasExtra = keySet.contains(key);
        if (hasExtra) {
            DebugLog.info("PayHelper", new Object[] { "Intent 中包含字段： " + key });
        } else {
            DebugLog.info("PayHelper", new Object[] { "Intent 中不包含字段： " + key });
        }
        return hasExtra;
    }

    public static String getBaseUrl(Context context, Intent srcIntent, boolean isAssetPlatform) {

        String createOrderUrl = "";

        // The wallet flag or order_source "1" selects the create_order address; otherwise the
        // mobile_pay address carries the m2 id and ends in & so the query can follow.
        boolean isMailPlatform = isAssetPlatform || "1".equals(srcIntent.getStringExtra("order_source"));
        if (!isMailPlatform) {
            createOrderUrl = "https://pay-api.example/internal/mobile_pay.json?m2=" + AppInfoUtil.getM2Id(context) + "&";
        } else {
            createOrderUrl = "https://pay-api.example/recharge/create_order.json?";
        }

        return createOrderUrl;
    }
}
