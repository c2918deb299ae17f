package am.doit.dohome.strip.Utils;

public class Conversion {

    /**
     * Upper-case hex of exactly len digits: zero-padded, or only the low len digits of a wider
     * value. For example (90, 4) gives "005A" and (0x1FF, 2) gives "FF".
     */
    public static String intToHexStr(int value, int len) {
        String hex = String.format("%0" + len + "X", value);
        return hex.substring(hex.length() - len);
    }
}
