/*
 * Opens QcoinActivity in set-password mode with mobile_pwd_on, which starts on a bind-mobile page.
 * It checks that 下一步 is enabled only while the phone field is non-empty and that an invalid number
 * is refused with a toast. A valid number must lead to the 6-digit PIN page with its keyboard on
 * screen. The "<" button goes back one page before it finishes the activity.
 */
package com.zentero.qcoinpay.payview.bindmobile;

import static com.zentero.qcoinpay.QcoinTestSupport.click;
import static com.zentero.qcoinpay.QcoinTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.widget.EditText;
import android.widget.TextView;

import com.zentero.qcoinpay.QcoinActivity;
import com.zentero.qcoinpay.QcoinTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindMobilePageTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nextStepNeedsANumberAndLeadsToTheMobilePinAndBackGoesBack() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QcoinActivity.class)
                .putExtra(QcoinActivity.EXTRA_ACTION, QcoinActivity.ACTION_SET_PWD).putExtra("mobile_pwd_on", true)
                .putExtra("qihoo_user_id", "1001").putExtra("q_cookie", "q").putExtra("t_cookie", "t");
        QcoinActivity activity = Robolectric.buildActivity(QcoinActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        QcoinTestSupport.screenshot(activity, "qcoin-bind-mobile.png");
        TextView next = (TextView) find(activity, "下一步");
        // A global visible rect shows the button is at least partly on screen, not pushed off by
        // the layout.
        assertTrue(next.getGlobalVisibleRect(new Rect()));
        EditText phone = (EditText) find(activity, "请输入手机号");
        assertFalse(next.isEnabled());
        phone.setText("138");
        // Enabling depends only on the field being non-empty; "138" is judged invalid only when
        // the button is clicked.
        assertTrue(next.isEnabled());
        click(activity, "下一步");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        // The refused number must not advance to the PIN page.
        assertNull(find(activity, "请输入6位数字密码"));
        phone.setText("");
        assertFalse(next.isEnabled());

        phone.setText("13800000000");
        click(activity, "下一步");
        QcoinTestSupport.screenshot(activity, "qcoin-set-pin.png");
        // Key "0" must be on screen, not just present in the view tree.
        assertTrue(find(activity, "0").getGlobalVisibleRect(new Rect()));
        assertNotNull(find(activity, "请输入6位数字密码"));
        click(activity, "<");
        assertNull(find(activity, "请输入6位数字密码"));
        // The first "<" returns from the PIN page to the phone page without finishing; only the
        // second one closes the activity.
        assertFalse(activity.isFinishing());
        click(activity, "<");
        assertTrue(activity.isFinishing());
    }
}
