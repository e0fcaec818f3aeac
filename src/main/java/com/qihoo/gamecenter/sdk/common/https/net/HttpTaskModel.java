package com.qihoo.gamecenter.sdk.common.https.net;

import java.util.Map;

public abstract class HttpTaskModel {
	public Map transformHeaders(Map headers) {
		return headers;
	}
	
	public Map transformParams(Map params) {
		return params;
	}
	
	public void reset() {
	}
	
	public abstract void handleResult(HttpResult httpResult);
}
