package am.doit.dohome.strip.MyView.PickView;

import am.doit.dohome.strip.MyView.PickView.timer.InertiaTimerTask;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A wheel of the adapter's items, five rows high, the middle row being the selection. Dragging
 * scrolls it, a fling runs an InertiaTimerTask, and when the wheel stops it settles on the
 * nearest item and reports it to the OnItemSelectedListener.
 */
public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;
    private static final int MSG_INVALIDATE = 1000;
    private static final int MSG_SETTLE = 2000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final ScheduledExecutorService sExecutor = Executors.newSingleThreadScheduledExecutor();
    private volatile ScheduledFuture<?> mFuture;
    private final GestureDetector mGestureDetector;

    private WheelAdapter mAdapter;
    private OnItemSelectedListener mListener;
    private boolean mLoop;
    private int mInitPosition;
    private float mItemHeight;
    private volatile float mTotalScrollY;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_INVALIDATE) {
                invalidate();
            } else if (msg.what == MSG_SETTLE) {
                settle();
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                cancelFuture();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mTotalScrollY += distanceY;
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                cancelFuture();
                mFuture = sExecutor.scheduleWithFixedDelay(new InertiaTimerTask(WheelView.this, velocityY), 0, 5, TimeUnit.MILLISECONDS);
                return true;
            }
        });
    }

    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
    }

    public boolean isLoop() {
        return mLoop;
    }

    public float getTotalScrollY() {
        return mTotalScrollY;
    }

    public void setTotalScrollY(float totalScrollY) {
        mTotalScrollY = totalScrollY;
    }

    public float getItemHeight() {
        return mItemHeight;
    }

    public int getInitPosition() {
        return mInitPosition;
    }

    public int getItemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    public void cancelFuture() {
        if (mFuture != null) {
            mFuture.cancel(true);
            mFuture = null;
        }
    }

    /** Index of the item offset rows from the middle, or -1 past the ends of a wheel that does not loop. */
    private int indexAt(int offset) {
        int count = getItemsCount();
        int index = mInitPosition + Math.round(mTotalScrollY / mItemHeight) + offset;
        if (mLoop) return ((index % count) + count) % count;
        return index < 0 || index >= count ? -1 : index;
    }

    private void settle() {
        if (getItemsCount() == 0 || mItemHeight == 0) return;
        int selected = indexAt(0);
        if (selected < 0) selected = mTotalScrollY < 0 ? 0 : getItemsCount() - 1;
        mTotalScrollY = mLoop ? Math.round(mTotalScrollY / mItemHeight) * mItemHeight : (selected - mInitPosition) * mItemHeight;
        invalidate();
        if (mListener != null) mListener.onItemSelected(selected);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flung = mGestureDetector.onTouchEvent(event) && mFuture != null;
        if (event.getAction() == MotionEvent.ACTION_UP && !flung) settle();
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mItemHeight = (float) h / VISIBLE_ITEMS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getItemsCount() == 0 || mItemHeight == 0) return;
        float shift = mTotalScrollY - Math.round(mTotalScrollY / mItemHeight) * mItemHeight;
        for (int offset = -VISIBLE_ITEMS / 2; offset <= VISIBLE_ITEMS / 2; offset++) {
            int index = indexAt(offset);
            if (index < 0) continue;
            Object item = mAdapter.getItem(index);
            String text = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
            mPaint.setColor(offset == 0 ? Color.BLACK : Color.GRAY);
            float centerY = getHeight() / 2f + offset * mItemHeight - shift;
            canvas.drawText(text, getWidth() / 2f, centerY - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
        }
    }
}
