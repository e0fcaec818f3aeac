// Stand-in for the safe-pay keyboard SDK's key model (vendor library, not served).
package com.qihoo.safepay.keyboard;

import android.content.Context;

import com.qihoo.safepay.keyboard.bean.KeyboardInfo;

public class Keyboard {
    private final KeyboardInfo info;

    public Keyboard(Context context, KeyboardInfo info) {
        this.info = info;
    }

    public KeyboardInfo getInfo() {
        return info;
    }

    public int getHeight() {
        return info.rows.length * info.keyHeight;
    }
}
