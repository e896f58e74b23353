/*
 * Turns GalaLogManager's console output on or off from a single flag.
 */
package com.rendario.galabasesdk.galalog.logcat;

import android.content.Context;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

/**
 * Switches the SDK's console log.
 */
public class LogcatManager {
    public static void init(Context context, boolean isConsoleLog) {
        GalaLogManager.setConsoleLog(isConsoleLog);
    }
}
