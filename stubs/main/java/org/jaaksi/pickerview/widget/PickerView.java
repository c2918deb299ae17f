// Stand-in for pickerview's PickerView (org.jaaksi.pickerview.widget): a wheel of the adapter's items drawn as text,
// larger and stronger at the centre.
package org.jaaksi.pickerview.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import org.jaaksi.pickerview.adapter.NumericWheelAdapter;
import org.jaaksi.pickerview.util.Util;

public class PickerView<T> extends BasePickerView<T> {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int textColor;
    private NumericWheelAdapter adapter;
    private float minTextSize, maxTextSize;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        textColor = a.getColor(0, Color.BLACK);
        a.recycle();
        setTextSize(14, 20);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    /** Text sizes in dp, of the outer items and of the centred one. */
    public void setTextSize(int minDp, int maxDp) {
        minTextSize = Util.dip2px(getContext(), minDp);
        maxTextSize = Util.dip2px(getContext(), maxDp);
        invalidate();
    }

    public void setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
        invalidate();
    }

    @Override
    protected int getItemCount() {
        return adapter == null ? 0 : adapter.getItemSize();
    }

    @Override
    protected void drawItem(Canvas canvas, int position, Rect bounds, float distance) {
        float near = Math.min(1f, Math.abs(distance)), far = Math.min(1f, Math.abs(distance) / Math.max(1, visibleItemCount / 2));
        paint.setTextSize(maxTextSize - (maxTextSize - minTextSize) * near);
        paint.setColor(textColor);
        paint.setAlpha(Math.round(Color.alpha(textColor) * (1f - 0.7f * far)));
        CharSequence text = String.valueOf(adapter.getItem(position));
        if (formatter != null) text = formatter.format(getContext(), this, position, text);
        float x = bounds.centerX();
        paint.setTextAlign(Paint.Align.CENTER);
        if (!horizontal && alignment == Layout.Alignment.ALIGN_NORMAL) {
            paint.setTextAlign(Paint.Align.LEFT);
            x = bounds.left;
        } else if (!horizontal && alignment == Layout.Alignment.ALIGN_OPPOSITE) {
            paint.setTextAlign(Paint.Align.RIGHT);
            x = bounds.right;
        }
        canvas.drawText(text, 0, text.length(), x, bounds.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
