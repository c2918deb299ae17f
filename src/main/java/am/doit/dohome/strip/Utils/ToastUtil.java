/*
 * The resource-id forms resolve the text on the calling thread, before any post. A posted toast
 * appears only after the main thread finishes its current work, and the context is held until
 * then. All posts go through one shared main-looper handler, so toasts posted from one thread show
 * in the order they were posted.
 */
package am.doit.dohome.strip.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts. showToastInThread, and showToast called off the main thread, post the toast to the
 * main thread.
 */
public class ToastUtil {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void showToast(Context context, String msg) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            showToastInThread(context, msg);
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showToastInThread(final Context context, final String msg) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToastInThread(Context context, int resId) {
        showToastInThread(context, context.getString(resId));
    }
}
