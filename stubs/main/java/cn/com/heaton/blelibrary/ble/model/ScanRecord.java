// Stands in for Android-BLE's advertisement record (cn.com.heaton.blelibrary): parses the advertising data structures.
package cn.com.heaton.blelibrary.ble.model;

import cn.com.heaton.blelibrary.ble.utils.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScanRecord {
    private int flags = -1;
    private String deviceName;
    private Integer txPowerLevel;
    private final List<String> serviceUuids = new ArrayList<>();
    private final List<String> manufacturerData = new ArrayList<>();

    public static ScanRecord parseFromBytes(byte[] bytes) {
        if (bytes == null) return null;
        ScanRecord r = new ScanRecord();
        int i = 0;
        while (i < bytes.length) {
            int len = bytes[i] & 0xFF;
            if (len == 0 || i + len >= bytes.length) break;
            int type = bytes[i + 1] & 0xFF, at = i + 2, n = len - 1;
            // This stub keeps only flags, names, TX power, 16-bit service UUIDs and manufacturer
            // data, and skips 32- and 128-bit service UUIDs and service data, which Android's
            // ScanRecord parses.
            switch (type) {
                case 0x01: r.flags = bytes[at] & 0xFF; break;
                case 0x08: case 0x09: r.deviceName = new String(bytes, at, n, StandardCharsets.UTF_8); break;
                case 0x0A: r.txPowerLevel = (int) bytes[at]; break;
                case 0x02: case 0x03:
                    for (int k = at; k + 1 < at + n; k += 2)
                        r.serviceUuids.add(String.format("%04x", (bytes[k] & 0xFF) | (bytes[k + 1] & 0xFF) << 8));
                    break;
                case 0xFF:
                    if (n >= 2) {
                        byte[] data = new byte[n - 2];
                        System.arraycopy(bytes, at + 2, data, 0, data.length);
                        r.manufacturerData.add(String.format("%04x=", (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8) + ByteUtils.bytes2HexStr(data));
                    }
                    break;
            }
            i += len + 1;
        }
        return r;
    }

    @Override
    public String toString() {
        return "ScanRecord{flags=" + flags + ", name=" + deviceName + ", txPower=" + txPowerLevel
                + ", services=" + serviceUuids + ", manufacturer=" + manufacturerData + '}';
    }
}
