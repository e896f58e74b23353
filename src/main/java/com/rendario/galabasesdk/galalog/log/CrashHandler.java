package com.rendario.galabasesdk.galalog.log;

import android.content.Context;

/**
 * SKELETON (issue 4).
 */
public class CrashHandler {
    public static void init(Context context) {
    }
}
