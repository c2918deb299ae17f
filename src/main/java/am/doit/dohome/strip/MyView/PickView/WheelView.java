/*
 * Holds a picker wheel's scroll state for a scrolling task that runs off the main thread. The task
 * reads the item height, count, loop flag and start position, writes mTotalScrollY, and sends
 * MSG_INVALIDATE to the handler, which redraws on the main thread. cancelFuture stops that task.
 */
package am.doit.dohome.strip.MyView.PickView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.ScheduledFuture;

/**
 * A wheel of the adapter's items that an InertiaTimerTask scrolls: it keeps the scroll offset and
 * redraws on the task's message MSG_INVALIDATE.
 */
public class WheelView extends View {
    public static final int MSG_INVALIDATE = 1000;

    /**
     * volatile because the future is read and cleared from more than one thread.
     */
    private volatile ScheduledFuture<?> mFuture;

    private WheelAdapter mAdapter;
    private boolean mLoop;
    private int mInitPosition;
    private float mItemHeight;
    /**
     * volatile so a value written by the scrolling task's thread is seen by onDraw on the main
     * thread.
     */
    private volatile float mTotalScrollY;

    /**
     * Bound to the main looper, so invalidate runs on the UI thread whichever thread sends the
     * message.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_INVALIDATE) {
                invalidate();
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        // Without an adapter the wheel counts as empty, with 0 items.
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    @Override
    public Handler getHandler() {
        // Returns this handler in place of the view's own, which is null until the view is
        // attached, so the task's messages reach handleMessage above.
        return mHandler;
    }

    public void cancelFuture() {
        if (mFuture != null) {
            // cancel(true) also interrupts the task if it is running at that moment.
            mFuture.cancel(true);
            mFuture = null;
        }
    }
}
