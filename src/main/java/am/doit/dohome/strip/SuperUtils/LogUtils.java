package am.doit.dohome.strip.SuperUtils;

import android.util.Log;

/**
 * Log calls on android.util.Log, and the tag KEY.
 */
public class LogUtils {
    public static String KEY = "【Key";

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
