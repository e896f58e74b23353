package com.rendario.galabasesdk.utils.deviceCapability;

import android.content.Context;

/**
 * SKELETON (issue 6).
 */
public class VibratorUtil {
    public static void vibrate(Context context, long milliseconds, int amplitude) {
    }

    public static void cancelVibrating(Context context) {
    }
}
