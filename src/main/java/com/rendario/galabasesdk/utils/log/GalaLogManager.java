package com.rendario.galabasesdk.utils.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The SDK's console log. Output goes to logcat while console logging is on; LogcatManager
 * switches it.
 */
public class GalaLogManager {
    private static final String TAG = "GalaLogManager";

    private static volatile boolean consoleLog = true;

    public static void setConsoleLog(boolean enabled) {
        consoleLog = enabled;
    }

    public static void LogD(String msg) {
        d(TAG, msg);
    }

    public static void LogI(String msg) {
        i(TAG, msg);
    }

    public static void LogW(String msg) {
        w(TAG, msg);
    }

    public static void LogE(String msg) {
        e(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (consoleLog) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (consoleLog) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (consoleLog) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (consoleLog) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable throwable) {
        e(tag, msg + "\n" + getThrowableStackTrace(throwable));
    }

    public static void e(Throwable throwable) {
        e(TAG, getThrowableStackTrace(throwable));
    }

    public static void logE(Throwable throwable) {
        e(throwable);
    }

    public static String getThrowableStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
