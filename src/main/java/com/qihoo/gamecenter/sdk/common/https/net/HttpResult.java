/*
 * Parses a JSON response body into errorCode, errorMsg and data, and keeps the text in rawJson.
 * When the top level holds an object under "content", the fields are read from that object and
 * rawJson becomes its text; otherwise they come from the top level. The codes 10000 (null input),
 * 10001 and 10002 are set locally by this parser.
 */
package com.qihoo.gamecenter.sdk.common.https.net;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析封装返回的数据：重要的包括有errorCode，errorMsg，data，rawJson字段
 */
public class HttpResult {
    public String rawJson;
    public int errorCode;
    public String errorMsg;
    public String data;
    
    /**
     * parse never sets this field, so it stays null unless other code assigns it.
     */
    public String extra = null;

    public HttpResult(String json) {
        this.rawJson = json;
        parse(json);
    }

    private void parse(String json) {
        // A null body gets code 10000 and leaves rawJson, errorMsg and data null.
        if (json == null) {
            errorCode = 10000;
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(json);
            if (jsonObj.has(KEY_CONTENT)) {
            	// optJSONObject returns null when "content" holds a string or another non-object
            	// value. That case drops to the else branch, which reads the top level and may
            	// then take data from that "content" string.
            	JSONObject contentJson = jsonObj.optJSONObject(KEY_CONTENT);
            	if (contentJson != null) {
            		rawJson = contentJson.toString();
            		// errno is preferred over error_code, the message keys are tried in the order
            		// errmsg, error_msg, error, and a missing code leaves errorCode at 0. Example:
            		// {"content":{"error_code":5,"error":"bad"}} gives errorCode 5, errorMsg
            		// "bad", data null and rawJson {"error_code":5,"error":"bad"}.
            		if (contentJson.has(KEY_ERRNO)) {
    	                errorCode = contentJson.optInt(KEY_ERRNO);
    	            } else if (contentJson.has(KEY_ERROR_CODE)) {
    	                errorCode = contentJson.optInt(KEY_ERROR_CODE);
    	            }

    	            if (contentJson.has(KEY_ERRMSG)) {
    	                errorMsg = contentJson.optString(KEY_ERRMSG);
    	            } else if (contentJson.has(KEY_ERROR_MSG)) {
                        errorMsg = contentJson.optString(KEY_ERROR_MSG);
    	            } else if (contentJson.has(KEY_ERROR_MSG_CIVISON)) {
    	                errorMsg = contentJson.optString(KEY_ERROR_MSG_CIVISON);
    	            }

    	            if (contentJson.has(KEY_DATA)) {
    	                data = contentJson.optString(KEY_DATA);
    	            } else if (contentJson.has(KEY_CONTENT)) {
    	                data = contentJson.optString(KEY_CONTENT);
    	            }
            	} else {
            		rawJson = jsonObj.toString();
            		if (jsonObj.has(KEY_ERRNO)) {
                        // In this branch a non-numeric errno falls back to JSON_PARSE_ERROR,
                        // whereas the other branches' optInt yields 0.
                        errorCode = jsonObj.optInt(KEY_ERRNO, JSON_PARSE_ERROR);
                    } else if (jsonObj.has(KEY_ERROR_CODE)) {
                        errorCode = jsonObj.optInt(KEY_ERROR_CODE, JSON_PARSE_ERROR);
                    }

                    if (jsonObj.has(KEY_ERRMSG)) {
                        errorMsg = jsonObj.optString(KEY_ERRMSG);
                    } else if (jsonObj.has(KEY_ERROR_MSG)) {
                        errorMsg = jsonObj.optString(KEY_ERROR_MSG);
                    } else if (jsonObj.has(KEY_ERROR_MSG_CIVISON)) {
                        errorMsg = jsonObj.optString(KEY_ERROR_MSG_CIVISON);
                    }

                    if (jsonObj.has(KEY_DATA)) {
                        data = jsonObj.optString(KEY_DATA);
                    } else if (jsonObj.has(KEY_CONTENT)) {
                        data = jsonObj.optString(KEY_CONTENT);
                    }
            	}
            } else {
            	rawJson = jsonObj.toString();
            	if (jsonObj.has(KEY_ERRNO)) {
                    errorCode = jsonObj.optInt(KEY_ERRNO);
                } else if (jsonObj.has(KEY_ERROR_CODE)) {
                    errorCode = jsonObj.optInt(KEY_ERROR_CODE);
                }

                if (jsonObj.has(KEY_ERRMSG)) {
                    errorMsg = jsonObj.optString(KEY_ERRMSG);
                } else if (jsonObj.has(KEY_ERROR_MSG)) {
                    errorMsg = jsonObj.optString(KEY_ERROR_MSG);
                } else if (jsonObj.has(KEY_ERROR_MSG_CIVISON)) {
                    errorMsg = jsonObj.optString(KEY_ERROR_MSG_CIVISON);
                }

                if (jsonObj.has(KEY_DATA)) {
                    data = jsonObj.optString(KEY_DATA);
                } else if (jsonObj.has(KEY_CONTENT)) {
                    data = jsonObj.optString(KEY_CONTENT);
                }
            }

            // 特殊做，对于errorCode==0，但是data为空的情况，直接返回json解析失败
            boolean dataEmpty = TextUtils.isEmpty(this.data);
            // A missing code reads as 0, so a body with neither a code nor data ends as
            // JSON_PARSE_ERROR, while {"data":"x"} with no code counts as success.
            if (errorCode == NET_WORK_SUCCESS && dataEmpty) {
                errorCode = JSON_PARSE_ERROR;
            }
        } catch (JSONException e) {
        	// Text that is not a JSON object lands here, with errorCode 10002 and rawJson left as
        	// the original text.
        	errorCode = UNEXPECTED_NETWORK_RESULT;
        }
    }

    public static final int JSON_PARSE_ERROR = 10001;
    public static final int UNEXPECTED_NETWORK_RESULT = 10002;
    public static final int NET_WORK_SUCCESS = 0;

    private static final String KEY_ERRNO = "errno";
    private static final String KEY_ERRMSG = "errmsg";
    private static final String KEY_ERROR_CODE = "error_code";
    private static final String KEY_ERROR_MSG = "error_msg";
    private static final String KEY_ERROR_MSG_CIVISON = "error";
    private static final String KEY_DATA = "data";
    private static final String KEY_CONTENT = "content";
}
