package am.doit.dohome.strip.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes values in named preference files. Writes are committed at once, so they are
 * on disk even if the process ends right after.
 */
public class SpUtils {
    /** File of the forms that take no file name. */
    private static final String FILE_DEFAULT = "Default";

    private static SharedPreferences sp(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String file, String key, String value) {
        sp(context, file).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String file, String key, String def) {
        return sp(context, file).getString(key, def);
    }

    public static void putInt(Context context, String file, String key, int value) {
        sp(context, file).edit().putInt(key, value).commit();
    }

    public static int getInt(Context context, String file, String key, int def) {
        return sp(context, file).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        putInt(context, FILE_DEFAULT, key, value);
    }

    public static int getInt(Context context, String key, int def) {
        return getInt(context, FILE_DEFAULT, key, def);
    }

    public static void putLong(Context context, String file, String key, long value) {
        sp(context, file).edit().putLong(key, value).commit();
    }

    public static long getLong(Context context, String file, String key, long def) {
        return sp(context, file).getLong(key, def);
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        sp(context, file).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String file, String key, boolean def) {
        return sp(context, file).getBoolean(key, def);
    }

    public static void removeItem(Context context, String file, String key) {
        sp(context, file).edit().remove(key).commit();
    }

    /**
     * Every entry of the file, values as text; empty when the file holds nothing.
     */
    public static Map<String, String> getMap(Context context, String file) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, ?> entry : sp(context, file).getAll().entrySet()) {
            map.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return map;
    }
}
