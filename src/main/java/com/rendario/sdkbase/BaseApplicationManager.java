/*
 * Installs the SDK crash handler for the given Application through one static init call.
 */
package com.rendario.sdkbase;

import android.app.Application;

import com.rendario.galabasesdk.galalog.log.CrashHandler;

public class BaseApplicationManager {
    public static void init(Application context) {
        CrashHandler.init(context);
    }
}
