// Stand-in for ColorfulRingProgressView (com.timqi.sectorprogressview): a grey ring with a coloured arc from the top,
// clockwise, covering setPercent (0-100) of it.
package com.timqi.sectorprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorfulRingProgressView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mPercent;

    /**
     * Colours and stroke width are fixed here and the AttributeSet is ignored. The library reads
     * its colours, stroke width and start angle from XML attributes.
     */
    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setPercent(float percent) {
        mPercent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 12f, r = Math.min(getWidth(), getHeight()) / 2f - stroke;
        mPaint.setStrokeWidth(stroke);
        mOval.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        mPaint.setColor(0x33FFFFFF);
        canvas.drawOval(mOval, mPaint);
        mPaint.setColor(Color.rgb(0x33, 0xBB, 0xFF));
        canvas.drawArc(mOval, -90, mPercent * 3.6f, false, mPaint);
    }
}
