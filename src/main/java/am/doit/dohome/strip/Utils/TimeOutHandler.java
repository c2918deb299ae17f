/*
 * Keeps one popup and its listener in static fields, driven by two runnables on a main-looper
 * handler. ShowProgress first closes any previous popup, which drops that popup's listener with no
 * callback, and then arms the timeout. Each runnable reads the listener before close() clears it.
 * So at most one of handleTimeOut or handleDismiss fires per popup, and only after the popup is
 * gone.
 */
package am.doit.dohome.strip.Utils;

import am.doit.dohome.strip.R;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;

/**
 * One loading popup at a time. It closes itself after timeOut seconds (handleTimeOut), or when
 * dismissProgressImmediately is called (handleDismiss). A call with false keeps it up until it
 * has been shown for minShow seconds; true closes it now.
 */
public class TimeOutHandler {

    public interface ITimeOutHandler {
        void handleTimeOut();

        void handleDismiss();
    }

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static BasePopupView sPopup;
    private static ITimeOutHandler sListener;
    private static long sMinShowEnd;

    private static final Runnable sTimeOut = new Runnable() {
        @Override
        public void run() {
            ITimeOutHandler listener = sListener;
            close();
            if (listener != null) listener.handleTimeOut();
        }
    };

    private static final Runnable sDismiss = new Runnable() {
        @Override
        public void run() {
            ITimeOutHandler listener = sListener;
            close();
            if (listener != null) listener.handleDismiss();
        }
    };

    public static void ShowProgress(Activity activity, int timeOut, long minShow, String msg, ITimeOutHandler listener) {
        close();
        sListener = listener;
        // Uptime in ms until which the popup must stay up. minShow 2 at uptime 10000 gives 12000.
        sMinShowEnd = SystemClock.uptimeMillis() + minShow * 1000;
        sPopup = new XPopup.Builder(activity).dismissOnTouchOutside(false).asLoading(msg)
                .bindLayout(R.layout.my_xpopup_loading_vertical_black).show();
        // Multiplying by 1000L keeps large timeOut values from overflowing int.
        sHandler.postDelayed(sTimeOut, timeOut * 1000L);
    }

    public static void dismissProgressImmediately(boolean immediately) {
        if (sPopup == null) return;
        // A repeated call replaces the earlier delayed dismiss instead of queueing a second one.
        sHandler.removeCallbacks(sDismiss);
        // With sMinShowEnd at 12000, a call with false at 11500 waits 500 ms. At 12500 the wait is
        // -500, so it closes now.
        long wait = immediately ? 0 : sMinShowEnd - SystemClock.uptimeMillis();
        if (wait > 0) {
            sHandler.postDelayed(sDismiss, wait);
        } else {
            sDismiss.run();
        }
    }

    private static void close() {
        sHandler.removeCallbacks(sTimeOut);
        sHandler.removeCallbacks(sDismiss);
        // Dismiss the shown popup before the fields are cleared.
        if (sPopup != null) sPopup.dismiss();
        sPopup = null;
        sListener = null;
    }
}
