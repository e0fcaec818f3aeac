// Stand-in for the safe-pay keyboard SDK's layout description (vendor library, not served).
package com.qihoo.safepay.keyboard.bean;

import android.content.Context;

public class KeyboardInfo {
    public static final String KEY_DELETE = "del";

    public final String[][] rows;
    public final int keyHeight;

    private KeyboardInfo(String[][] rows, int keyHeight) {
        this.rows = rows;
        this.keyHeight = keyHeight;
    }

    // The number pad: 1-9, then 0 and delete; landscape keeps the grid with lower keys.
    public static KeyboardInfo newStandardInstance(Context context, int orientation) {
        float density = context.getResources().getDisplayMetrics().density;
        int heightDp = orientation == 2 ? 40 : 54;
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", KEY_DELETE}};
        return new KeyboardInfo(rows, (int) (heightDp * density + 0.5f));
    }
}
