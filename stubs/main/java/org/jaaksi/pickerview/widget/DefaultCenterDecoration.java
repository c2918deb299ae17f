// Stand-in for pickerview's DefaultCenterDecoration (org.jaaksi.pickerview.widget): the fill and the two lines
// that mark the selected item of a wheel.
package org.jaaksi.pickerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class DefaultCenterDecoration {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint();
    private final Rect margin = new Rect();
    private final Rect area = new Rect();

    public DefaultCenterDecoration(Context context) {
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        fillPaint.setColor(Color.TRANSPARENT);
    }

    public DefaultCenterDecoration setLineColor(int color) {
        linePaint.setColor(color);
        return this;
    }

    /** Width in px. */
    public DefaultCenterDecoration setLineWidth(float width) {
        linePaint.setStrokeWidth(width);
        return this;
    }

    /** Fills the selected item with this color. */
    public DefaultCenterDecoration setDrawable(int color) {
        fillPaint.setColor(color);
        return this;
    }

    /** Margins in px, inside the selected item's area. */
    public DefaultCenterDecoration setMargin(int left, int top, int right, int bottom) {
        margin.set(left, top, right, bottom);
        return this;
    }

    void draw(Canvas canvas, Rect item, boolean horizontal) {
        area.set(item.left + margin.left, item.top + margin.top, item.right - margin.right, item.bottom - margin.bottom);
        canvas.drawRect(area, fillPaint);
        if (horizontal) {
            canvas.drawLine(area.left, area.top, area.left, area.bottom, linePaint);
            canvas.drawLine(area.right, area.top, area.right, area.bottom, linePaint);
        } else {
            canvas.drawLine(area.left, area.top, area.right, area.top, linePaint);
            canvas.drawLine(area.left, area.bottom, area.right, area.bottom, linePaint);
        }
    }
}
