/*
 * Holds one push message parsed from JSON, with the checks and the type code that the dispatcher
 * relies on. pushId comes from the caller, not from the JSON, and fromHost comes only from its
 * setter.
 */
package com.qihoo.gamecenter.gamepush.notification.model;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {

    private String pushId;

    private boolean fromHost;

    private String sdkId;

    private String pushType;

    private String title;

    private String content;

    private String pureImage;

    private boolean sticky;

    /**
     * Missing keys become empty strings, so a parsed message has no null text fields; sticky is
     * true only for the value 1. Text that is not a JSON object gives null.
     */
    public static PushMessage parse(String pushId, String json) {
        try {
            JSONObject obj = new JSONObject(json);
            PushMessage msg = new PushMessage();
            msg.pushId = pushId;
            msg.sdkId = obj.optString("sdk_id");
            msg.pushType = obj.optString("push_type");
            msg.title = obj.optString("title");
            msg.content = obj.optString("content");
            msg.pureImage = obj.optString("Pure_image");
            msg.sticky = obj.optInt("sticky") == 1;
            return msg;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getSdkId() {
        return sdkId;
    }

    public String getPushType() {
        return pushType;
    }

    /**
     * " 2 " gives 2 after trim; an empty or non-numeric type gives 0. pushType must not be null,
     * which parse ensures.
     */
    public int getPushTypeCode() {
        try {
            return Integer.parseInt(pushType.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getPureImage() {
        return pureImage;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public void setFromHost(boolean fromHost) {
        this.fromHost = fromHost;
    }

    /**
     * Every message needs an sdkId. Type 2 needs only a picture URL, so {sdk_id:"a",
     * push_type:"2", Pure_image:"u"} passes without a title; other types need both title and
     * content.
     */
    public boolean isComplete(Context context) {
        if (TextUtils.isEmpty(sdkId)) {
            return false;
        }
        if (getPushTypeCode() == 2) {
            return !TextUtils.isEmpty(pureImage);
        }
        return !TextUtils.isEmpty(title) && !TextUtils.isEmpty(content);
    }

    public boolean isSticky() {
        return sticky;
    }

    @Override
    public String toString() {
        return "PushMessage{pushId=" + pushId + ", fromHost=" + fromHost + ", sdkId=" + sdkId
                + ", push_type=" + pushType + ", title=" + title + ", content=" + content
                + ", Pure_image=" + pureImage + ", sticky=" + sticky + "}";
    }
}
