// Stands in for Android-BLE's log helper (cn.com.heaton.blelibrary).
package cn.com.heaton.blelibrary.ble;

import android.util.Log;

public class BleLog {
    public static void e(String tag, String msg) {
        if (Ble.options().logBleEnable) Log.e(tag, msg);
    }
}
