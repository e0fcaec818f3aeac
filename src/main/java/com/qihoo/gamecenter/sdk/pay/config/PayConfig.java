/*
 * Keeps payment settings in static fields with built-in defaults and replaces them from the
 * server's JSON config in parseConfig. That parse also passes the bound-card list and its success
 * flag to CreditConfig, so each accepted config response resets CreditConfig's card cache. Other
 * classes read the settings through the static getters, and a few setters let them override single
 * values.
 */
package com.qihoo.gamecenter.sdk.pay.config;

import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.util.SdkConfig;
import com.qihoo.gamecenter.sdk.pay.data.BankCardInfo;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayConfig
{
	private static boolean smsPayEnabled;
	private static boolean logEnabled;
	private static boolean mobilePwdOn;
	private static boolean mobilePwdLimit;
	private static int creditVerifyAmount;
	private static boolean shouldRefreshMultiBind;
	private static int hasMobilePwd;
	private static int hasQcoinPwd;
	
	static
	{
		smsPayEnabled = false;
		logEnabled = SdkConfig.DEBUG;
		// Default used until a config arrives; parseConfig falls back to the same value when the
		// key is absent.
		creditVerifyAmount = 20000;
		shouldRefreshMultiBind = true;
		mobilePwdOn = false;
		mobilePwdLimit = false;
		hasMobilePwd = 0;
		hasQcoinPwd = 0;
	}
	
	public static int getCreditVerifyAmount()
	{
		return creditVerifyAmount;
	}
	
	public static void setHasMobilePwd(int value)
	{
		hasMobilePwd = value;
	}

	/**
	 * Empty input, or an error_code that is missing or non-zero, changes nothing. The only
	 * throwing call is the JSONObject constructor, so malformed text is logged before any field is
	 * touched.
	 */
	public static void parseConfig(String result)
	{
		DebugLog.debug("PayConfig", "data:" + result);
		try
		{
		  if (TextUtils.isEmpty(result))
		  {
		    return;
		  }
		  JSONObject json = new JSONObject(result);
		  if (json.optInt("error_code", -1) == 0)
		  {
		    boolean bindSucc = false;
		    smsPayEnabled = (json.optInt("can_use_sms", 0) == 1);
		    DebugLog.debug("PayConfig", "sSmsPayEnable=", Boolean.valueOf(smsPayEnabled));
		    creditVerifyAmount = json.optInt("credit_verify_amount", 20000);
		    DebugLog.debug("PayConfig", "sCreditVerifyAmount=", Integer.valueOf(creditVerifyAmount));
		    // A missing key counts as 1, so refresh stays on by default.
		    shouldRefreshMultiBind = (json.optInt("credit_reload_multi", 1) == 1);
		    DebugLog.debug("PayConfig", "sShouldRefreshMultiBind=", Boolean.valueOf(shouldRefreshMultiBind));
		    JSONObject moduleConfig = json.optJSONObject("module_config");
		    if (moduleConfig != null)
		    {
		      JSONObject switchConfig = moduleConfig.optJSONObject("switch");
		      if (switchConfig != null)
		      {
		        // Mobile-password fields change only if the nested module_config.switch.mobilepwd
		        // object exists; inside it, missing keys read as 0, which turns both switches off.
		        JSONObject mobilePwdConfig = switchConfig.optJSONObject("mobilepwd");
		        if (mobilePwdConfig != null)
		        {
		          mobilePwdOn = (mobilePwdConfig.optInt("is_on") == 1);
		          mobilePwdLimit= (mobilePwdConfig.optInt("limit_switch") == 1);
		          hasMobilePwd = mobilePwdConfig.optInt("hasmobilepwd");
		          hasQcoinPwd = mobilePwdConfig.optInt("hasqcoinpwd");
		        }
		      }
		    }
		    // With no bind_cards object, cards stays null and bindSucc false, so CreditConfig is
		    // cleared. Example: {"error_code":0} gives SMS pay off, amount 20000, refresh on and
		    // an empty card cache.
		    JSONObject bindCardsJson = json.optJSONObject("bind_cards");
		    ArrayList cards = null;
		    if (bindCardsJson != null)
		    {
		      if (bindCardsJson.optInt("succ", 0) == 1) 
		      {
		    	bindSucc = true;
		      }
		      JSONArray cardArray = bindCardsJson.optJSONArray("cards");
		      if (cardArray != null)
		      {
		        int i = cardArray.length();
		        cards = new ArrayList(i);
		        for(int j = 0;j<i;j++)
		        {
		          // Entries that fromJson rejects with null are skipped, so the list can be
		          // shorter than the array.
		          BankCardInfo card = BankCardInfo.fromJson(cardArray.optJSONObject(j));
		          if (card == null) 
		          {
		            continue;
		          }
		          cards.add(card);
		          DebugLog.debug("PayConfig", card.toString());
		        }
		      }
		    }
		    DebugLog.debug("PayConfig", "sBindQuerySucc=", Boolean.valueOf(bindSucc));
		    CreditConfig.setBindSucc(bindSucc);
		    CreditConfig.setBindCards(cards);
		  }
		  return;
		}
		catch (JSONException e)
		{
			DebugLog.error("PayConfig", e.toString());
		}
	}

	public static void setMobilePwdLimit(boolean mobilePwdLimit)
	{
		PayConfig.mobilePwdLimit = mobilePwdLimit;
	}

	public static void setCreditVerifyAmount(int creditVerifyAmount)
	{
		PayConfig.creditVerifyAmount = creditVerifyAmount;
	}

	public static boolean shouldRefreshMultiBind()
	{
		return shouldRefreshMultiBind;
	}

	public static void setHasQcoinPwd(int i)
	{
		hasQcoinPwd = i;
	}
	
	public static boolean isMobilePwdOn()
	{
		return mobilePwdOn;
	}
	
	public static boolean isMobilePwdLimit()
	{
		return mobilePwdLimit;
	}
	
	public static int getHasMobilePwd()
	{
		return hasMobilePwd;
	}

}
