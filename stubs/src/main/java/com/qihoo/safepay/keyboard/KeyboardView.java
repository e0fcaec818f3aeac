// Stand-in for the safe-pay keyboard SDK's number pad view (vendor library, not served).
package com.qihoo.safepay.keyboard;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.safepay.keyboard.bean.KeyboardInfo;

/**
 * A number pad that keeps the digits itself. It reports each length change, and at six digits
 * either an error (200 all one digit, 300 rising run, 400 falling run) or completion.
 */
public class KeyboardView extends LinearLayout {
    private static final int PIN_LENGTH = 6;

    public interface OnKeyboardLegalActionListener {
        void onError(int errorType);

        void onChanged(int len);

        void onCompleted();
    }

    private final StringBuilder digits = new StringBuilder();
    private OnKeyboardLegalActionListener listener;
    private Keyboard keyboard;

    public KeyboardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFD2D5DB);
    }

    public void setOnKeyboardLegalActionListener(OnKeyboardLegalActionListener listener) {
        this.listener = listener;
    }

    public void setKeyboard(Keyboard keyboard) {
        this.keyboard = keyboard;
        removeAllViews();
        KeyboardInfo info = keyboard.getInfo();
        for (String[] row : info.rows) {
            LinearLayout line = new LinearLayout(getContext());
            for (final String key : row) {
                TextView keyView = new TextView(getContext());
                keyView.setGravity(Gravity.CENTER);
                keyView.setTextSize(22);
                keyView.setTextColor(0xFF333333);
                keyView.setText(KeyboardInfo.KEY_DELETE.equals(key) ? "\u232B" : key);
                keyView.setContentDescription(key);
                if (key.length() > 0) {
                    keyView.setBackgroundColor(0xFFFFFFFF);
                    keyView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            press(key);
                        }
                    });
                }
                LayoutParams lp = new LayoutParams(0, info.keyHeight - 1, 1);
                lp.setMargins(0, 0, 1, 1);
                line.addView(keyView, lp);
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, info.keyHeight));
        }
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

    public String getSec() {
        return digits.toString();
    }

    public void reset() {
        digits.setLength(0);
    }

    private void press(String key) {
        if (KeyboardInfo.KEY_DELETE.equals(key)) {
            if (digits.length() == 0) {
                return;
            }
            digits.setLength(digits.length() - 1);
        } else if (digits.length() < PIN_LENGTH) {
            digits.append(key);
        } else {
            return;
        }
        if (listener == null) {
            return;
        }
        listener.onChanged(digits.length());
        if (digits.length() == PIN_LENGTH) {
            int error = checkPin(digits.toString());
            if (error != 0) {
                digits.setLength(0);
                listener.onChanged(0);
                listener.onError(error);
            } else {
                listener.onCompleted();
            }
        }
    }

    private static int checkPin(String pin) {
        boolean same = true;
        boolean up = true;
        boolean down = true;
        for (int i = 1; i < pin.length(); i++) {
            int step = pin.charAt(i) - pin.charAt(i - 1);
            same &= step == 0;
            up &= step == 1;
            down &= step == -1;
        }
        return same ? 200 : up ? 300 : down ? 400 : 0;
    }
}
