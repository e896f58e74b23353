/*
 * Static helpers that read and write one private SharedPreferences file of the SDK, keyed by name.
 */
package com.rendario.galabasesdk.utils.dataProcessing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences file.
 */
public class SharedPreferenceManager {
    private static final String PREFERENCES_NAME = "gala_base_sdk";

    private static SharedPreferences preferences(Context context) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // read right after this call sees the new value.
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue, Context context) {
        // Returns defValue when the key is absent. Android throws ClassCastException if the key
        // holds a non-boolean value.
        return preferences(context).getBoolean(key, defValue);
    }

    public static void putString(String key, String value, Context context) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getString(String key, String defValue, Context context) {
        return preferences(context).getString(key, defValue);
    }
}
