/*
 * Tests PushBizEnter.handlePush with JSON push messages. A recording callback captures the coded
 * reports and named events it sends, and the notifications it posts are checked through the shadow
 * NotificationManager. Tests cover one accepted push and rejections for bad JSON, an unsupported
 * type, repeats, a second non-sticky push and disabled notifications.
 */
package com.qihoo.gamecenter.gamepush;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.qihoo.gamecenter.sdk.common.ResultDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushBizEnterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * Each report is logged as "sdkId:code" and each event by name, with "!" appended when its
     * params contain errmsg.
     */
    private final List<String> reports = new ArrayList<String>();

    private final ResultDispatcher.Callback callback = new ResultDispatcher.Callback() {
        @Override
        public void report(Context context, String sdkId, long code, HashMap params) {
            reports.add(sdkId + ":" + code);
        }

        @Override
        public void reportEvent(Context context, String event, HashMap params) {
            reports.add(event + (params.containsKey("errmsg") ? "!" : ""));
        }
    };

    /**
     * Builds a push with title T and content C. The log is cleared first, so the returned copy
     * holds only this push's reports.
     */
    private List<String> push(String sdkId, int type, int sticky) {
        reports.clear();
        // The message id passed in is "p" followed by the sdk id.
        new PushBizEnter().handlePush(app, "p" + sdkId, "{\"sdk_id\":\"" + sdkId + "\",\"push_type\":" + type
                + ",\"title\":\"T\",\"content\":\"C\",\"sticky\":" + sticky + "}", true, callback);
        return new ArrayList<String>(reports);
    }

    private void assertRejected(List<String> got, String sdkId, int posted) {
        // Every rejection logs codes 110 and 1, the receive event, code 5, and then the
        // failed-show event carrying an error message. `posted` is the total number of
        // notifications expected to exist afterwards.
        assertEquals(List.of(sdkId + ":110", sdkId + ":1", "360pushsdk_prefix_receive",
                sdkId + ":5", "360pushsdk_prefix_showed_failed!"), got);
        assertEquals(posted, notifications.size());
    }

    @Test
    public void validPushIsPostedAndReported() {
        // An accepted push reports code 2 instead of 5, followed by the shown event without an
        // error message.
        assertEquals(List.of("7:110", "7:1", "360pushsdk_prefix_receive", "7:2", "360pushsdk_prefix_showed"),
                push("7", 1, 0));
        assertEquals(1, notifications.size());
        // Title T reaches the posted notification's extras under android.title.
        assertEquals("T", notifications.getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void badJsonAndUnknownTypeAreRejected() {
        reports.clear();
        // Unparseable JSON is still reported, under sdk id "0".
        new PushBizEnter().handlePush(app, "p1", "{not json", false, callback);
        assertRejected(reports, "0", 0);
        // Push type 3 is rejected with the same sequence of reports.
        assertRejected(push("8", 3, 0), "8", 0);
    }

    @Test
    public void repeatAndSecondNonStickyWithin24hAreRejected() {
        push("1", 1, 0);
        // Resending id 1, and then sending a different non-sticky push, are both rejected, leaving
        // the single notification from the first push.
        assertRejected(push("1", 1, 0), "1", 1);
        assertRejected(push("2", 1, 0), "2", 1);
        // A sticky push is still shown. Its fourth report is "3:2", whose code 2 marks it as
        // shown, so the notification count rises to 2.
        assertEquals("2", push("3", 1, 1).get(3).substring(2));
        assertEquals(2, notifications.size());
    }

    @Test
    public void disabledNotificationsPostNothing() {
        // With notifications disabled, the push is rejected and nothing is posted.
        notifications.setNotificationsEnabled(false);
        assertRejected(push("4", 1, 0), "4", 0);
    }
}
