/*
 * Unchecked exception thrown when a native library cannot be found in the app's APKs; its message
 * carries the library name, the ABIs tried and the similar entry names found.
 */
package com.netease.mobsec.deviceid;

import java.util.Arrays;

public class ResolveException extends RuntimeException {
    /**
     * The message joins decoded text pieces with the library name and Arrays.toString of both
     * arrays, for example [arm64-v8a, armeabi-v7a]; a null array prints as null.
     */
    public ResolveException(String libname, String[] abis, String[] available) {
        super(decode(new char[]{}, "") + libname + decode(new char[]{}, "") + Arrays.toString(abis) +
                decode(new char[]{}, "") + Arrays.toString(available) + decode(new char[]{}, ""));
    }

    // 解码混淆的字符串常量
    public static String decode(char[] data, String key) {
        // Same in-place char transform as the other decode methods, with its own add and subtract
        // constants.
        int keyLength = key.length();
        for (int i = 0; i < data.length; i++) {
            char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((c ^ 0xff & key.charAt(i % keyLength)) & 0xffff);
            } else {
                int mixed = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 237 & 0xff;
                int shifted = ((mixed << 7 & 0xff ^ mixed >> 1 & 0xff) & 0xff) - 19 & 0xff;
                data[i] = (char) (((shifted << 5 & 0xff | shifted >> 3 & 0xff) & 0xff ^ key.charAt(i % keyLength)) & 0xff);
            }
        }
        return new String(data);
    }
}
