/*
 * A single-line text field with a transparent background that can cap its input length. After each
 * edit it tells an optional listener whether the trimmed text is now non-empty or empty.
 */
package com.zentero.qcoinpay.payview.customview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

public class InputEditText extends EditText {

    public interface TextChangeListener {
        void onInputFilled();

        void onInputEmpty();
    }

    /**
     * Stays null until setTextChangeListener is called, so edits made before then report nothing.
     */
    private TextChangeListener textChangeListener;

    public InputEditText(Context context) {
        super(context);
        setSingleLine();
        // Colour 0 is fully transparent, so it replaces the default EditText background with an
        // invisible one.
        setBackgroundColor(0);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textChangeListener == null) {
                    return;
                }
                // Trimming makes whitespace-only input count as empty: "  " calls onInputEmpty,
                // while " 1" calls onInputFilled.
                if (s.toString().trim().length() > 0) {
                    textChangeListener.onInputFilled();
                } else {
                    textChangeListener.onInputEmpty();
                }
            }
        });
    }

    public void setMaxLength(int maxLength) {
        // setFilters replaces the whole filter array, so any filters set earlier are dropped
        // rather than kept alongside the length cap.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setTextChangeListener(TextChangeListener listener) {
        this.textChangeListener = listener;
    }
}
