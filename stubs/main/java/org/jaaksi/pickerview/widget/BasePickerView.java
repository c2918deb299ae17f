// Stand-in for pickerview's BasePickerView (org.jaaksi.pickerview.widget): a wheel that scrolls its items by drag
// and fling, snaps to the nearest one and reports the selected position.
package org.jaaksi.pickerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import org.jaaksi.pickerview.util.Util;

public abstract class BasePickerView<T> extends View {
    public interface OnSelectedListener {
        void onSelected(BasePickerView pickerView, int position);
    }

    public interface Formatter {
        CharSequence format(Context context, BasePickerView pickerView, int position, CharSequence text);
    }

    protected int visibleItemCount = 5;
    protected boolean horizontal;
    protected Formatter formatter;
    private int itemSize, selectedPosition;
    private boolean circulation, canTap = true, disallowIntercept, dragging;
    // Scroll position in items: item i is centred when offset == i.
    private float offset, downPos, lastPos;
    private final Scroller scroller;
    private final int touchSlop, minFling, maxFling;
    private VelocityTracker velocityTracker;
    private final Rect itemRect = new Rect();
    private GradientDrawable startShadow, endShadow;
    private DefaultCenterDecoration centerDecoration;
    private OnSelectedListener listener;

    public BasePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity();
        maxFling = vc.getScaledMaximumFlingVelocity();
        scroller = new Scroller(context);
        itemSize = Util.dip2px(context, 48);
    }

    protected abstract int getItemCount();

    /** distance: signed distance of the item from the centre, in items. */
    protected abstract void drawItem(Canvas canvas, int position, Rect bounds, float distance);

    public void setVisibleItemCount(int count) { visibleItemCount = count; requestLayout(); }

    /** Size of one item along the wheel, in dp. */
    public void setItemSize(int dp) { itemSize = Util.dip2px(getContext(), dp); requestLayout(); }

    public void setHorizontal(boolean horizontal) { this.horizontal = horizontal; requestLayout(); }

    public void setIsCirculation(boolean circulation) { this.circulation = circulation; invalidate(); }

    public void setCanTap(boolean canTap) { this.canTap = canTap; }

    public void setDisallowInterceptTouch(boolean disallow) { disallowIntercept = disallow; }

    public void setFormatter(Formatter formatter) { this.formatter = formatter; invalidate(); }

    public void setCenterDecoration(DefaultCenterDecoration decoration) { centerDecoration = decoration; invalidate(); }

    public void setOnSelectedListener(OnSelectedListener listener) { this.listener = listener; }

    /** Colours of the fade over the outer items, from the edge inwards; null for none. */
    public void setShadowsColors(int[] colors) {
        startShadow = colors == null ? null : new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        endShadow = colors == null ? null : new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        invalidate();
    }

    /** Shows the item without telling the listener. */
    public void setSelectedPosition(int position) {
        scroller.forceFinished(true);
        selectedPosition = position;
        offset = position;
        invalidate();
    }

    public int getSelectedPosition() { return selectedPosition; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int length = itemSize * visibleItemCount;
        setMeasuredDimension(
                horizontal ? resolveSize(length + getPaddingLeft() + getPaddingRight(), widthMeasureSpec)
                        : getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                horizontal ? getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec)
                        : resolveSize(length + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    private float center() { return (horizontal ? getWidth() : getHeight()) / 2f; }

    private Rect itemAt(float distance) {
        int start = Math.round(center() + (distance - 0.5f) * itemSize);
        if (horizontal) itemRect.set(start, getPaddingTop(), start + itemSize, getHeight() - getPaddingBottom());
        else itemRect.set(getPaddingLeft(), start, getWidth() - getPaddingRight(), start + itemSize);
        return itemRect;
    }

    private static int wrap(int item, int count) { return ((item % count) + count) % count; }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemCount();
        if (count == 0) return;
        if (centerDecoration != null) centerDecoration.draw(canvas, itemAt(0), horizontal);
        int half = (int) Math.ceil(center() / itemSize) + 1, base = Math.round(offset);
        for (int k = base - half; k <= base + half; k++) {
            int position = circulation ? wrap(k, count) : k;
            if (position >= 0 && position < count) drawItem(canvas, position, itemAt(k - offset), k - offset);
        }
        if (startShadow != null) {
            int edge = Math.round(center() - itemSize / 2f), end = horizontal ? getWidth() : getHeight();
            startShadow.setOrientation(horizontal ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM);
            endShadow.setOrientation(horizontal ? GradientDrawable.Orientation.RIGHT_LEFT : GradientDrawable.Orientation.BOTTOM_TOP);
            if (horizontal) {
                startShadow.setBounds(0, 0, edge, getHeight());
                endShadow.setBounds(end - edge, 0, end, getHeight());
            } else {
                startShadow.setBounds(0, 0, getWidth(), edge);
                endShadow.setBounds(0, end - edge, getWidth(), end);
            }
            startShadow.draw(canvas);
            endShadow.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getItemCount() == 0) return false;
        float pos = horizontal ? event.getX() : event.getY();
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                downPos = lastPos = pos;
                dragging = false;
                if (disallowIntercept) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(pos - downPos) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    offset -= (pos - lastPos) / itemSize;
                    if (!circulation) offset = Math.max(0, Math.min(getItemCount() - 1, offset));
                    invalidate();
                }
                lastPos = pos;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
                velocityTracker.computeCurrentVelocity(1000, maxFling);
                float velocity = horizontal ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity();
                if (up && dragging && Math.abs(velocity) > minFling) fling(-velocity);
                else if (up && !dragging && canTap) scrollToItem(Math.round(offset + (pos - center()) / itemSize));
                else scrollToItem(Math.round(offset));
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    private void fling(float velocity) {
        int start = Math.round(offset * itemSize);
        int min = circulation ? Integer.MIN_VALUE / 2 : 0;
        int max = circulation ? Integer.MAX_VALUE / 2 : (getItemCount() - 1) * itemSize;
        scroller.fling(0, start, 0, Math.round(velocity), 0, 0, min, max);
        scroller.setFinalY(Math.round((float) scroller.getFinalY() / itemSize) * itemSize);
        invalidate();
    }

    private void scrollToItem(int item) {
        if (!circulation) item = Math.max(0, Math.min(getItemCount() - 1, item));
        int start = Math.round(offset * itemSize);
        scroller.startScroll(0, start, 0, item * itemSize - start, 250);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (!scroller.computeScrollOffset()) return;
        offset = (float) scroller.getCurrY() / itemSize;
        if (!scroller.isFinished()) {
            postInvalidateOnAnimation();
            return;
        }
        int count = getItemCount(), position = wrap(Math.round(offset), count);
        offset = position;
        invalidate();
        if (position != selectedPosition) {
            selectedPosition = position;
            if (listener != null) listener.onSelected(this, position);
        }
    }
}
