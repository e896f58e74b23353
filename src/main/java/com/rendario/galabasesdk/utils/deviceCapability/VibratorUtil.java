package com.rendario.galabasesdk.utils.deviceCapability;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * The device's vibrator.
 */
public class VibratorUtil {
    /**
     * Vibrates once for milliseconds at amplitude 1–255, or -1 for the device's default strength.
     */
    public static void vibrate(Context context, long milliseconds, int amplitude) {
        Vibrator vibrator = getVibrator(context);
        if (vibrator == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds,
                    amplitude == -1 ? VibrationEffect.DEFAULT_AMPLITUDE : amplitude));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    public static void cancelVibrating(Context context) {
        Vibrator vibrator = getVibrator(context);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    private static Vibrator getVibrator(Context context) {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
