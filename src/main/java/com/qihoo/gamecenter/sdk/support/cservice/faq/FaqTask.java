/*
 * Downloads the FAQ JSON as a string on a background thread through the shared HttpRequester
 * instance.
 */
package com.qihoo.gamecenter.sdk.support.cservice.faq;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.http.HttpRequester;
import com.qihoo.gamecenter.sdk.common.task.AsyncTaskBase;

public class FaqTask extends AsyncTaskBase {

	private HttpRequester httpClient;
	public FaqTask(Context ct,Intent i){
		super(ct,i);
		httpClient = HttpRequester.getInstance(ct);
	}
	
	
	/**
	 * 下载FAQ数据
	 */
	@Override
	protected String loadFaq(String ... url){
		// The url arguments are ignored; the address is fixed.
		String url2 = "https://support.vendor.example/feedback/faq.json";
		String body = httpClient.get(url2);
		return body;
	}
	
	
	 
	@Override
	protected Object doInBackground(Object[] params) {
		
		// params must actually be a String[] array for this cast to succeed.
		String[] url = (String[])params;
		return loadFaq(url);
	}

}
