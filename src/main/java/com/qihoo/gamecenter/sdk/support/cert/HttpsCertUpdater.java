package com.qihoo.gamecenter.sdk.support.cert;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.http.CertConfigStore;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.util.HashUtil;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils.NameValuePair;
import com.qihoo.gamecenter.sdk.login.plugin.http.PluginHttpClient;
import com.qihoo.gamecenter.sdk.support.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class HttpsCertUpdater
{
	public static void updateCertificateAsync(final Context context)
	{
		if (!CertConfigStore.getInstance().needUpdate(context))
		{
			Logger.debug("HttpsCerUpdateTask", "need not execute update task!");
			return ;
		}
		
		new Thread(new Runnable() {

			@Override
			public void run()
			{
				doUpdateCertificate(context);
			}
		}).start();
	}
	
	public static String updateAndGetIp(final Context context)
	{
		return doUpdateCertificate(context);
	}
	
	private static String doUpdateCertificate(final Context context) {
		Logger.debug("HttpsCerUpdateTask", "doUpdateHttpsCer entry!");
		List<NameValuePair> baseParams = new ArrayList<NameValuePair>();
		String appId = AppInfoUtil.getAppId(context);
		String nonce = LoginModuleUtils.createNonce();
		baseParams.add(new NameValuePair("appid", appId));
		baseParams.add(new NameValuePair("nonce", nonce));

		String mId = LoginModuleUtils.getDeviceId(context);
		mId = HashUtil.hash(mId);
		String version = CertConfigStore.getInstance().getVersion(context);
		
		List<NameValuePair> method_get_pairs = new ArrayList<NameValuePair>();
		method_get_pairs.add(new NameValuePair("mid", mId));
		method_get_pairs.add(new NameValuePair("version", version));
		String ver = LoginModuleUtils.getSdkVersion();
		method_get_pairs.add(new NameValuePair("sdkver", ver));

		String desKey = LoginModuleUtils.createDesKey();
		String url = LoginModuleUtils.buildUrl("http://api.vendor.example/10/system/updatecertificate?", baseParams, method_get_pairs, method_get_pairs,
				desKey);
		Logger.debug("HttpsCerUpdateTask", "url = ", url);
		Logger.debug("HttpsCerUpdateTask", "mid = ", mId);
		Logger.debug("HttpsCerUpdateTask", "version = ", version);
		Logger.debug("HttpsCerUpdateTask", "appid=", appId);
		Logger.debug("HttpsCerUpdateTask", "nonce=", nonce);
		String str = PluginHttpClient.request(context, url, desKey);
		Logger.debug("HttpsCerUpdateTask", "server ret = ", str);
		String ip = null;
		try {
			JSONObject json = new JSONObject(str);
			int errno = json.optInt("errno", -1);
			ip = json.optString("ip", "");
			if(errno == 0){
				
				JSONObject data = json.getJSONObject("data");
				JSONObject result = data.getJSONObject("result");
				String resultVersion = result.optString("version", "");
				CertConfigStore.getInstance().saveVersion(context, resultVersion);
				JSONObject certificate = result.optJSONObject("certificate");
				if(certificate != null){
					Iterator<String> iterator = certificate.keys();
					while(iterator.hasNext()){
						String hostName = iterator.next();
						String certString = certificate.optString(hostName, "");
						if(!TextUtils.isEmpty(hostName) && !TextUtils.isEmpty(certString)){
							CertConfigStore.getInstance().saveCertificate(context, hostName, certString);
						}
					}
				}
			}
		} catch (Throwable e) {
			Logger.error("HttpsCerUpdateTask", "parse certificate result error", e.getLocalizedMessage());
			e.printStackTrace();
		}
		return ip;
	}
}
