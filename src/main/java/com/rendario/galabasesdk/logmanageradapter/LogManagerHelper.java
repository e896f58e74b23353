/*
 * A single shared entry point that passes SDK log calls on to one NewLogManager.
 */
package com.rendario.galabasesdk.logmanageradapter;

import android.content.Context;

/**
 * Platform logs from the SDK's parts, handed on to NewLogManager.
 */
public class LogManagerHelper {
    private static final LogManagerHelper instance = new LogManagerHelper();

    private final ILogManager logManager = new NewLogManager();

    public static LogManagerHelper getInstance() {
        return instance;
    }

    /**
     * Takes msg before tag, but ILogManager.log takes tag before msg. The arguments are swapped
     * here, so callers must keep this order.
     */
    public void log(Context context, int logLevel, String msg, String tag) {
        logManager.log(context, logLevel, tag, msg);
    }
}
