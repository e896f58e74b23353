/*
 * Records Firebase Crashlytics breadcrumbs tagged with memory figures, and can force a test crash.
 * log hands each message to a lazily created single-thread executor. Messages are therefore
 * recorded off the caller's thread, one at a time in submission order. testCrash posts a throwing
 * task to the main looper.
 */
package com.rendario.sdkbase.utils;

import android.os.Handler;
import android.os.Looper;

import com.rendario.galabasesdk.base.functions.GetSystemUsageInfoFunction;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FirebaseCrashlyticsHelper {
    private static volatile Executor sExecutor = null;

    private static Executor getExecutor() {
        // Double-checked locking on a volatile field ensures only one executor is created across
        // threads. With one core thread and an unbounded queue, the tasks never run in parallel
        // and none are rejected.
        if (sExecutor == null) {
            synchronized (FirebaseCrashlyticsHelper.class) {
                if (sExecutor == null) {
                    sExecutor = new ThreadPoolExecutor(1, 1,
                            120L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>());
                    return sExecutor;
                }
            }
        }
        return sExecutor;
    }

    public static void log(String msg){
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Memory is sampled when the task runs, not when log is called, in the form
                // pss_total_percent.
                String memoryInfo = GetSystemUsageInfoFunction.getAppPssMemory() + "_" + GetSystemUsageInfoFunction.getPhoneTotalMemory() + "_" + GetSystemUsageInfoFunction.getUsedPercentValue();
                FirebaseCrashlytics.getInstance().log(msg + " | memory: " + memoryInfo);
            }
        });
    }

    public static void testCrash(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The exception escapes on the main thread, which ends the process so Crashlytics
                // records a crash.
                throw new RuntimeException("crash test");
            }
        });
    }
}
