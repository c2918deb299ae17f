// Stand-in for VoiceLineView (com.carlos.voiceline.mylibrary): a sine line across the view whose height follows the
// last setVolume (0 flat, 100 or more full height); each new volume moves the wave along.
package com.carlos.voiceline.mylibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class VoiceLineView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private int mVolume;
    private float mPhase;

    public VoiceLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mPaint.setColor(Color.WHITE);
    }

    public void setVolume(int volume) {
        mVolume = Math.max(0, Math.min(100, volume));
        mPhase += 0.6f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), mid = getHeight() / 2f, amp = mid * 0.9f * mVolume / 100f;
        if (w == 0) return;
        mPath.reset();
        for (int x = 0; x <= w; x += 4) {
            float y = mid + amp * (float) Math.sin(x / w * 4 * Math.PI + mPhase);
            if (x == 0) mPath.moveTo(x, y); else mPath.lineTo(x, y);
        }
        canvas.drawPath(mPath, mPaint);
    }
}
