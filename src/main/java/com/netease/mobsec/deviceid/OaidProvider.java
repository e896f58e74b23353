/*
 * Reads one string value from a content provider, but only when a system property equals an
 * expected value; in every other case, including any exception, it returns null.
 */
package com.netease.mobsec.deviceid;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class OaidProvider {

    /**
     * The property check runs first, so the provider is queried only when it matches. The named
     * column of the first row is returned if it is non-empty, and a missing column throws inside
     * the try, which gives null.
     */
    public static String readProviderValue(final Context context) {
        String str = DeviceIdentifiers.getSystemProperty(decode(new char[]{}, ""), decode(new char[]{}, ""));
        if (!decode(new char[]{}, "").equals(str)) {
            return null;
        }
        try {
            Cursor c = context.getContentResolver().query(
                    Uri.parse(decode(new char[]{}, "")),
                    null, null, null, null);
            if (c != null && c.moveToFirst()) {
                String value = c.getString(c.getColumnIndexOrThrow(decode(new char[]{}, "")));
                // The cursor is closed as soon as the value is read, before the emptiness check.
                DeviceIdentifiers.closeQuietly(c);
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            } else {
                DeviceIdentifiers.closeQuietly(c);
            }
        } catch (Exception e) {
            // do nothing
        }
        return null;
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
                int mixed = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 105 & 0xff;
                int shifted = ((mixed << 7 & 0xff ^ mixed >> 1 & 0xff) & 0xff) - 151 & 0xff;
                data[i] = (char) (((shifted << 5 & 0xff | shifted >> 3 & 0xff) & 0xff ^ key.charAt(i % keyLength)) & 0xff);
            }
        }
        return new String(data);
    }

}
