// Stands in for Android-BLE's UUID helpers (cn.com.heaton.blelibrary): 16-bit UUIDs on the Bluetooth base UUID.
package cn.com.heaton.blelibrary.ble.utils;

import java.util.Locale;

public class UuidUtils {
    private static final String BASE_TAIL = "-0000-1000-8000-00805f9b34fb";

    public static String uuid16To128(String uuid16) {
        return ("0000" + uuid16 + BASE_TAIL).toLowerCase(Locale.ROOT);
    }

    public static boolean isBaseUUID(String uuid) {
        return uuid.toLowerCase(Locale.ROOT).matches("0000[0-9a-f]{4}" + BASE_TAIL);
    }

    public static String uuid128To16(String uuid, boolean lowerCase) {
        String s = uuid.substring(4, 8);
        return lowerCase ? s.toLowerCase(Locale.ROOT) : s.toUpperCase(Locale.ROOT);
    }
}
