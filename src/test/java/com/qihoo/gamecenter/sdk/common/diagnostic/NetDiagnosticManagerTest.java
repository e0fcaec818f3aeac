/*
 * Tests that NetDiagnosticManager shows a toast when no diagnoser is set and otherwise hands the
 * activity, callback and options to the diagnoser.
 */
package com.qihoo.gamecenter.sdk.common.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetDiagnosticManagerTest {

    @Test
    public void toastsWithoutADiagnoserAndHandsOnToOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetDiagnosticManager manager = NetDiagnosticManager.getInstance();
        Object[] seen = new Object[1];
        manager.setDiagnoser(null);
        manager.diagnose(activity, null, null);
        // The toast is posted to the main looper, so the looper must be idled before the latest
        // toast can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络诊断工具未初始化！", ShadowToast.getTextOfLatestToast());

        DiagnosisOptions options = new DiagnosisOptions();
        // The lambda records the options it receives, and assertSame checks that the same object
        // is passed through.
        manager.setDiagnoser((a, cb, opts) -> seen[0] = opts);
        manager.diagnose(activity, null, options);
        assertSame(options, seen[0]);
        // The manager is a singleton, so the diagnoser is cleared to keep it out of later tests.
        manager.setDiagnoser(null);
    }
}
