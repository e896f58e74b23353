package com.rendario.galabasesdk.utils.macro;

import android.content.Context;

/**
 * Contexts the SDK reads from anywhere: the application, set at app start, and the host game
 * activity, set when it is created.
 */
public class GalaContext {
    public static Context applicationContext;
    public static Context mainActivityContext;
}
