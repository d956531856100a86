/*
 * Draws a horizontal storage bar across the layout's full width and height: a red part whose width
 * is the used fraction set by setRatios, and a green part for the remainder. setSizeTexts writes
 * the total and available labels into two TextView fields.
 */
package com.seldarex.winrar.rar.zip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StorageStatusBar extends LinearLayout {

    private float mRedRatio;
    final Paint mPaint = new Paint();
    final Rect mRect = new Rect();
    TextView mTotalSizeTextView,mAvailSizeTextView;

    public StorageStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, so without this the bar would never be painted.
        setWillNotDraw(false);

        mPaint.setStyle(Paint.Style.FILL);

    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int barWidth  = getWidth();
        int redWidth;
        int x = 0;

        mRect.top = 0;
        mRect.bottom = getHeight();

        // Example: total 100 and available 25 give a ratio of 0.75, so a 400 px bar gets 300 px of
        // red from x = 0 and 100 px of green from x = 300.
        redWidth = (int) (barWidth * mRedRatio);

        if (redWidth > 0){
            mRect.left = x;
            mRect.right = x + redWidth;
            mPaint.setColor(0xFFFF8080);
            canvas.drawRect(mRect, mPaint);
            x += redWidth;
        }

        // the rest of the bar after the used part
        if (x < barWidth){
            mRect.left = x;
            mRect.right = barWidth;
            mPaint.setColor(0xFF80FF80);
            canvas.drawRect(mRect, mPaint);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setRatios(long total, long available) {
        // The used fraction is (total - available) / total, computed in float so the division does
        // not truncate to 0.
        mRedRatio = ((float) total - available) / total;
    }

    public void setSizeTexts(String totalSize,String availableSize){
        mTotalSizeTextView.setText("Total Size : " + totalSize);
        mAvailSizeTextView.setText("Available : " + availableSize);
    }
}
