/*
 * Hashes text to a fixed-length hex digest.
 */
package am.doit.dohome.strip.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ConvertUtils {

    /**
     * MD5 of the UTF-8 text as 32 lower-case hex digits.
     */
    public static String encodeMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // With %02x, a negative byte prints as its unsigned value, so -1 gives "ff" and every
            // byte gives two digits.
            for (byte b : digest) builder.append(String.format("%02x", b));
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only rethrows the checked exception
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
