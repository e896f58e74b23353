package com.rendario.galabasesdk.logmanageradapter;

import android.content.Context;

/**
 * SKELETON (issue 4).
 */
public class LogManagerHelper {
    private static final LogManagerHelper instance = new LogManagerHelper();

    public static LogManagerHelper getInstance() {
        return instance;
    }

    public void log(Context context, int logLevel, String msg, String tag) {
    }
}
