package am.doit.dohome.strip.Service.Timer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Holds one countdown and one pending timer. Both run on the main looper, so every callback
 * arrives on the main thread. Starting either one again replaces the previous one.
 */
public class TimerManager {
    private static TimerManager mTimerManager = null;

    private TimerManager() {
    }

    public static TimerManager getInstance() {
        if (mTimerManager == null) {
            synchronized (TimerManager.class) {
                if (mTimerManager == null) {
                    mTimerManager = new TimerManager();
                }
            }
        }
        return mTimerManager;
    }

    public interface CountDownCallBack {
        /** second is the number of seconds left, from the start value down to 1. */
        void onTick(long second);

        void onFinish();
    }

    public interface TimerCallBack {
        void onTimerStart(boolean isTimerOnTask, int execTime);

        void onTimerFinish(boolean isTurnOn, int execTimeS);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mCountDownTask, mTimerTask;

    /**
     * Ticks at once with seconds, then once a second (counted from the start, so late ticks do not delay the end);
     * one second after the tick with 1 it finishes.
     */
    public void StartCountDown(final long seconds, final CountDownCallBack callBack) {
        StopCountDown();
        final long start = SystemClock.uptimeMillis();
        mCountDownTask = new Runnable() {
            private long left = seconds;

            @Override
            public void run() {
                if (left > 0) {
                    callBack.onTick(left--);
                    mHandler.postAtTime(this, start + (seconds - left) * 1000);
                } else {
                    mCountDownTask = null;
                    callBack.onFinish();
                }
            }
        };
        mHandler.post(mCountDownTask);
    }

    public void StopCountDown() {
        if (mCountDownTask != null) {
            mHandler.removeCallbacks(mCountDownTask);
            mCountDownTask = null;
        }
    }

    /** Cancels the pending timer, if any. */
    public void StopTimer() {
        mHandler.removeCallbacks(mTimerTask);
        mTimerTask = null;
    }

    /**
     * execTime is in epoch seconds. Returns false, and schedules nothing, when that time has
     * already passed.
     */
    public boolean StartTimer(final boolean isTimerOn, final int execTime, final TimerCallBack callBack) {
        if (mTimerTask != null) {
            mHandler.removeCallbacks(mTimerTask);
            mTimerTask = null;
        }
        long delay = execTime * 1000L - System.currentTimeMillis();
        if (delay <= 0) return false;
        mTimerTask = new Runnable() {
            @Override
            public void run() {
                mTimerTask = null;
                callBack.onTimerFinish(isTimerOn, execTime);
            }
        };
        mHandler.postDelayed(mTimerTask, delay);
        callBack.onTimerStart(isTimerOn, execTime);
        return true;
    }
}
