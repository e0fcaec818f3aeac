package com.zentero.qcoinpay;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Answer of a Q-coin server call, on the main thread. A body with errno 0 goes to onSuccessed with
 * its data object; another errno goes to onFailed; no answer at all goes to onNetWorkError.
 */
public abstract class QcoinBaseResponseHandler {

    public void onSuccess(Header[] headers, Object body) {
        JSONObject json = (JSONObject) body;
        String errno = json.optString("errno");
        if ("0".equals(errno)) {
            JSONObject data = json.optJSONObject("data");
            onSuccessed(data != null ? data : new JSONObject());
        } else {
            onFailed(errno, json.optString("errno_ex"), json.optString("errmsg"));
        }
    }

    public abstract void onFailed(String errorCode, String errorCodeEx, String msg);

    public abstract void onNetWorkError(int errorCode, String msg);

    public abstract void onSuccessed(JSONObject data);
}
