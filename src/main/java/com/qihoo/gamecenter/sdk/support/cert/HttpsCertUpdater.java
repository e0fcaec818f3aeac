/*
 * Fetches per-host certificate strings and a certificate version from a remote endpoint and stores
 * them in CertConfigStore. Both public entry points lead to doUpdateCertificate.
 * updateCertificateAsync runs it on a new background thread, and only when the store says an
 * update is due. updateAndGetIp runs it on the caller's thread every time and returns the reply's
 * "ip" field. The request carries the locally stored certificate version, so the store's version
 * shapes the query and is then overwritten by the reply.
 */
package com.qihoo.gamecenter.sdk.support.cert;

import android.content.Context;
import android.text.TextUtils;

import com.core.util.HashUtils;
import com.qihoo.gamecenter.sdk.common.https.CertConfigStore;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils.NameValuePair;
import com.qihoo.gamecenter.sdk.login.plugin.http.PluginHttpClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class HttpsCertUpdater
{
	public static void updateCertificateAsync(final Context context)
	{
		// Checked on the calling thread, so a skipped update never starts a thread.
		if (!CertConfigStore.getInstance().shouldUpdateCer(context))
		{
			DebugLog.debug("HttpsCerUpdateTask", "need not execute update task!");
			return ;
		}
		
		// The reply's ip value is discarded here; only the stored certificates and version change.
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
		// Runs the request synchronously on the calling thread, with no shouldUpdateCer check.
		return doUpdateCertificate(context);
	}
	
	private static String doUpdateCertificate(final Context context) {
		DebugLog.debug("HttpsCerUpdateTask", "doUpdateHttpsCer entry!");
		List<NameValuePair> baseParams = new ArrayList<NameValuePair>();
		String appId = AppInfoUtil.getAppId(context);
		String nonce = LoginModuleUtils.createNonce();
		baseParams.add(new NameValuePair("appid", appId));
		baseParams.add(new NameValuePair("nonce", nonce));

		String mId = LoginModuleUtils.getDeviceId(context);
		// The device id is sent only in hashed form.
		mId = HashUtils.hash(mId);
		String version = CertConfigStore.getInstance().getCerVersion(context);
		
		List<NameValuePair> method_get_pairs = new ArrayList<NameValuePair>();
		method_get_pairs.add(new NameValuePair("mid", mId));
		method_get_pairs.add(new NameValuePair("version", version));
		String ver = LoginModuleUtils.getSdkVersion();
		method_get_pairs.add(new NameValuePair("sdkver", ver));

		// The same DES key is used to build the URL and is then passed to the request call.
		String desKey = LoginModuleUtils.createDesKey();
		String url = LoginModuleUtils.buildUrl("http://api.vendor.example/10/system/updatecertificate?", baseParams, method_get_pairs, method_get_pairs,
				desKey);
		DebugLog.debug("HttpsCerUpdateTask", "url = ", url);
		DebugLog.debug("HttpsCerUpdateTask", "mid = ", mId);
		DebugLog.debug("HttpsCerUpdateTask", "version = ", version);
		DebugLog.debug("HttpsCerUpdateTask", "appid=", appId);
		DebugLog.debug("HttpsCerUpdateTask", "nonce=", nonce);
		String str = PluginHttpClient.request(context, url, desKey);
		DebugLog.debug("HttpsCerUpdateTask", "server ret = ", str);
		String ip = null;
		try {
			JSONObject json = new JSONObject(str);
			int errno = json.optInt("errno", -1);
			// ip is read before errno is checked, so it is returned even when errno is nonzero; a
			// missing field yields an empty string.
			ip = json.optString("ip", "");
			if(errno == 0){
				
				JSONObject data = json.getJSONObject("data");
				JSONObject result = data.getJSONObject("result");
				String resultVersion = result.optString("version", "");
				// The version is stored as soon as result parses, even when the reply has no
				// certificate object.
				CertConfigStore.getInstance().setCerVersion(context, resultVersion);
				JSONObject certificate = result.optJSONObject("certificate");
				if(certificate != null){
					Iterator<String> iterator = certificate.keys();
					while(iterator.hasNext()){
						String hostName = iterator.next();
						String certString = certificate.optString(hostName, "");
						// Entries with an empty host name or an empty certificate string are
						// skipped rather than saved.
						if(!TextUtils.isEmpty(hostName) && !TextUtils.isEmpty(certString)){
							CertConfigStore.getInstance().saveCer(context, hostName, certString);
						}
					}
				}
			}
		} catch (Throwable e) {
			// Any failure lands here, including a null or unparseable reply. The method then
			// returns null if it failed before ip was read, otherwise the ip already read.
			DebugLog.error("HttpsCerUpdateTask", "parse certificate result error", e.getLocalizedMessage());
			e.printStackTrace();
		}
		return ip;
	}
}
