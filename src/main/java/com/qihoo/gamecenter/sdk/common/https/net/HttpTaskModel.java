/*
 * Base for a request task whose hooks pass maps through or do nothing by default; subclasses must
 * implement deliverResult to receive the parsed HttpResult.
 */
package com.qihoo.gamecenter.sdk.common.https.net;

import java.util.Map;

public abstract class HttpTaskModel {
	public Map processExtraParams(Map headers) {
		return headers;
	}
	
	public Map processParams(Map params) {
		return params;
	}
	
	public void onPreRequest() {
	}
	
	public abstract void deliverResult(HttpResult httpResult);
}
