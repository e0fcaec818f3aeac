/*
 * Draws CELLS equal outlined cells across the view's width and puts a dot in the first `length`
 * cells. setLength and clear change the count and trigger a redraw.
 */
package com.zentero.qcoinpay.safeboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.zentero.qcoinpay.utils.ViewUtil;

// Six boxes for the mobile pay PIN, a dot in each box already typed; the digits stay in the keyboard.
public class MobileKeyBoardEditView extends View {
    private static final int CELLS = 6;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The number of dotted cells. Values of CELLS or more dot every cell, and zero or negative
     * values dot none.
     */
    private int length;

    public MobileKeyBoardEditView(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xFFDDDDDD);
        borderPaint.setStrokeWidth(ViewUtil.dip2px(context, 1.0f));
        dotPaint.setColor(0xFF333333);
        setBackgroundColor(0xFFFFFFFF);
        setClickable(true);
    }

    public void setLength(int length) {
        this.length = length;
        // invalidate schedules onDraw, which reads the new count.
        invalidate();
    }

    public void clear() {
        setLength(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a width of 600px gives cells 100px wide. With a height of 80px, each dot sits
        // at its cell's centre with radius min(100, 80) / 8 = 10px.
        float cell = getWidth() / (float) CELLS;
        float height = getHeight();
        for (int i = 0; i < CELLS; i++) {
            // The stroke is centred on the rectangle edges, so neighbouring cells draw over the
            // same border line.
            canvas.drawRect(i * cell, 0, (i + 1) * cell, height, borderPaint);
            if (i < length) {
                canvas.drawCircle(i * cell + cell / 2, height / 2, Math.min(cell, height) / 8, dotPaint);
            }
        }
    }
}
