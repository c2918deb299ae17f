// Stands in for Android-BLE's byte helpers (cn.com.heaton.blelibrary).
package cn.com.heaton.blelibrary.ble.utils;

public class ByteUtils {
    /** Bytes as upper-case hex pairs separated by spaces, e.g. "AA 05 01". */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    /** Bytes as upper-case hex without separators, e.g. "AA0501". */
    public static String bytes2HexStr(byte[] bytes) {
        return toHexString(bytes).replace(" ", "");
    }

    /** "AA0501" to bytes; throws NumberFormatException on an odd length or a non-hex digit. */
    public static byte[] hexStr2Bytes(String hex) {
        if (hex.length() % 2 != 0) throw new NumberFormatException("odd length: " + hex);
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int h = Character.digit(hex.charAt(2 * i), 16), l = Character.digit(hex.charAt(2 * i + 1), 16);
            if (h < 0 || l < 0) throw new NumberFormatException("not hex: " + hex);
            out[i] = (byte) (h << 4 | l);
        }
        return out;
    }
}
