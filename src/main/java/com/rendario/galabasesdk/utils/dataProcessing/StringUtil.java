/*
 * String helpers: a blank check and a hex MD5 digest.
 */
package com.rendario.galabasesdk.utils.dataProcessing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {
    /**
     * True for null, "" and text of white space only.
     */
    public static boolean checkIsEmpty(String text) {
        // trim strips every char up to ' ', so control characters also count as blank.
        return text == null || text.trim().isEmpty();
    }

    /**
     * The 32-digit hex MD5 of the text's UTF-8 bytes.
     */
    public static String md5Decode32(String text, boolean upperCase) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps the signed byte to 0..255, so -1 prints as "ff", not "ffffffff".
                // Each of the 16 bytes gives two digits.
                builder.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this exception is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
