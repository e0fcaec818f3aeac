/*
 * Takes one raw push payload, parses it into a PushMessage and decides whether it may be shown,
 * reporting each step through the caller's ResultDispatcher.Callback. Delivery is reported first,
 * as codes 110 and 1 plus a receive event, for any payload that passes the null checks. A chain of
 * checks then runs, and the first one that fails reports code 5 with an errmsg and a showed-failed
 * event. Only a message that passes every check is recorded in PushLimiter and handed to
 * PushDispatcher. fromHost changes the log text and the isFromHost value, and is stored on the
 * message.
 */
package com.qihoo.gamecenter.gamepush;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.gamepush.notification.util.NotificationPermission;
import com.qihoo.gamecenter.gamepush.notification.util.PushLimiter;
import com.qihoo.gamecenter.gamepush.notification.PushDispatcher;
import com.qihoo.gamecenter.gamepush.notification.model.PushMessage;
import com.qihoo.gamecenter.sdk.common.ResultDispatcher;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.HashMap;

public class PushBizEnter {

    private static final String TAG = "GamePushBizEnter";

    /**
     * 处理推送
     */
    public void handlePush(Context context, String pushId, String pushJson, boolean fromHost, ResultDispatcher.Callback callback) {

        // A missing context, payload or callback ends the call silently: nothing is reported,
        // because every report goes through the callback.
        if (context == null || TextUtils.isEmpty(pushJson) || callback == null) {
            return;
        }

        DebugLog.log(TAG, "======= 由" + (fromHost ? "母体" : "插件") + "处理本次Push解析操作 (开始) =======");

        // 上报参数
        HashMap params = new HashMap();

        DebugLog.log(TAG, "接收到来自" + (fromHost ? "母体" : "插件") + "的推送消息，doPush : id：" + pushId + ", data：" + pushJson);

        // 创建Push对象
        PushMessage msg = PushMessage.parse(pushId, pushJson);

        // sdkId stays "0" when parsing fails, so reports for a malformed payload carry sdk id 0
        // and the raw payload as content.
        String sdkId = "0";
        // 上传非法的Json数据
        if (null == msg) {
            params.put("content", pushJson);
        } else {
            sdkId = msg.getSdkId();
            params.put("pushid", pushId);
            params.put("push_sdk_id", sdkId);
            params.put("pushtype", msg.getPushType() + "");
        }

        // 上传是否来自宿主
        params.put("isFromHost", fromHost + "");

        // push送达上报
        callback.report(context, sdkId, 110L, params);
        // Delivery is counted here, before any validation, so every parsed or malformed payload is
        // reported as received even if it is rejected below.
        callback.report(context, sdkId, 1L, params);

        callback.reportEvent(context, "360pushsdk_prefix_receive", params);


        if (null == msg) {
            DebugLog.log(TAG, (fromHost ? "母体" : "插件") + "错误的推送JSON信息");
            // errmsg is added to the same map used for the delivery reports, so each failure
            // report carries the delivery keys plus the reason.
            params.put("errmsg", "错误的推送JSON信息");
            // Push展示失败上传
            callback.report(context, sdkId, 5L, params);
            // Push展示失败上传
            callback.reportEvent(context, "360pushsdk_prefix_showed_failed", params);

            DebugLog.log(TAG, "======= 由" + (fromHost ? "母体" : "插件") + "处理本次Push解析操作 (结束1) =======");
            return;
        } else {

            // 只支持push_type=1和push_type=2
            if (2 == msg.getPushTypeCode()) {
                // Type 2 is accepted only with a non-empty pure image; type 1 passes with no extra
                // check. Any other code falls to the else-if below, so code 3, for example, is
                // reported as unsupported.
                DebugLog.log(TAG, (fromHost ? "母体" : "插件") + "本版本支持push_type=1,push_type=2的版本");

                // push_type=2 必须带有Pure_image
                if(TextUtils.isEmpty(msg.getPureImage())) {
                    params.put("errmsg", "本版本不支持Pure_image 为空。");
                    // Push展示失败上传
                    callback.report(context, sdkId, 5L, params);
                    callback.reportEvent(context, "360pushsdk_prefix_showed_failed", params);

                    DebugLog.log(TAG, "======= 由" + (fromHost ? "母体" : "插件") + "处理本次Push解析操作 (结束2) =======");

                    return;
                }

            } else if (1 != msg.getPushTypeCode()) {
                DebugLog.log(TAG, (fromHost ? "母体" : "插件") + "本版本不支持push_type=1之外的版本");
                params.put("errmsg", "本版本不支持push_type=1之外的版本");
                // Push展示失败上传
                callback.report(context, sdkId, 5L, params);
                callback.reportEvent(context, "360pushsdk_prefix_showed_failed", params);

                DebugLog.log(TAG, "======= 由" + (fromHost ? "母体" : "插件") + "处理本次Push解析操作 (结束2) =======");

                return;
            }

            // The id and origin are stored on the message only after the type checks, so the
            // completeness check and PushDispatcher see them.
            msg.setPushId(pushId);
            msg.setFromHost(fromHost);

            DebugLog.log(TAG, msg.toString());

            if (!msg.isComplete(context)) {
                DebugLog.log(TAG, (fromHost ? "母体" : "插件") + "不完整的推送JSON信息");
                params.put("errmsg", "不完整的推送JSON信息");
                // Push展示失败上传
                callback.report(context, sdkId, 5L, params);
                callback.reportEvent(context, "360pushsdk_prefix_showed_failed", params);

                DebugLog.log(TAG, "======= 由" + (fromHost ? "母体" : "插件") + "处理本次Push解析操作 (结束3) =======");

                return;
            }

            // 24小时内已显示过该push时，本次不展示
            if (PushLimiter.isShownWithin24h(context, msg.getSdkId())) {
                // This is a per-sdk-id duplicate check: a message whose sdk id was marked within
                // 24 hours is rejected, even if it is sticky.
                DebugLog.log(TAG, (fromHost ? "母体" : "插件") + "24小时内已经显示过该push了");
                params.put("errmsg", "24小时内已经显示过该push了");
                // Push展示失败上传
                callback.report(context, sdkId, 5L, params);
                callback.reportEvent(context, "360pushsdk_prefix_showed_failed", params);

                DebugLog.log(TAG, "======= 由" + (fromHost ? "母体" : "插件") + "处理本次Push解析操作 (结束4) =======");

                return;
            }

            // This runs after the duplicate limits, so when a push is a duplicate and
            // notifications are also off, the duplicate reason is the one reported.
            if (!NotificationPermission.isEnabled(context)) {
                params.put("errmsg", "手机未开启通知权限");
                // Push展示失败上传
                callback.report(context, sdkId, 5L, params);
                callback.reportEvent(context, "360pushsdk_prefix_showed_failed", params);

                DebugLog.log(TAG, "======= 由" + (fromHost ? "母体" : "插件") + "处理本次Push解析操作 (结束5) =======");

                return;
            }

            // Sticky messages skip the limit on other pushes; any other message is shown only if
            // no other push was shown within 24 hours. The sdk id is marked before dispatch, so a
            // repeat of that id is stopped by the earlier check whatever dispatch then does.
            if (msg.isSticky() || PushLimiter.noOtherPushWithin24h(context, msg.getSdkId())) { // 本次Push是常驻型Push，或24小时内没有展示过其他Push
                // 记录本次显示，分发Push
                PushLimiter.markShown(context, msg.getSdkId());
                PushDispatcher.getInstance(context).dispatch(context, msg, callback);

                DebugLog.log(TAG, "======= 由" + (fromHost ? "母体" : "插件") + "处理本次Push解析操作 (结束5-正常可显示通知栏) =======");

            } else {
                // This branch reports the failure but does not return; the method simply ends
                // after it.
                params.put("errmsg", "客户端24小时内展示过其他push，本次不展示.");
                // Push展示失败上传
                callback.report(context, sdkId, 5L, params);
                callback.reportEvent(context, "360pushsdk_prefix_showed_failed", params);

                DebugLog.log(TAG, "======= 由" + (fromHost ? "母体" : "插件") + "处理本次Push解析操作 (结束6) =======");
            }
        }

    }

}
