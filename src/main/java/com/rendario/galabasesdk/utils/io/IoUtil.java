package com.rendario.galabasesdk.utils.io;

import java.io.Closeable;

public class IoUtil {
    /**
     * Closes, ignoring null and any error.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
