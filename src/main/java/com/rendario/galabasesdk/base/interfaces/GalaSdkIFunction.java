package com.rendario.galabasesdk.base.interfaces;

import android.app.Activity;

/**
 * One SDK function the game calls by name.
 */
public interface GalaSdkIFunction {
    Object call(String data, Activity activity);
}
