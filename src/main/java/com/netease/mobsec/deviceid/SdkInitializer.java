/*
 * Runs one-time SDK startup: it registers a display listener on a dedicated handler thread, starts
 * two background tasks when they are enabled, and ends by initializing the native layer. The whole
 * method is synchronized on the class, and each step is guarded by its own flag on a separate
 * holder class, so a step that already ran is not repeated when a later step fails. Only the
 * native result sets initialized, so a false result lets a later call run again and retry just the
 * native part.
 */
package com.netease.mobsec.deviceid;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.netease.mobsec.xs.poly.NativeBridge;

public class SdkInitializer {
    /**
     * volatile so that other threads see the outcome of initialize without taking the class lock.
     */
    public static volatile boolean initialized = false;

    public static synchronized boolean initialize(final Context context) {

        // 防止重复初始化
        if (initialized) {
            return true;
        }

        // 尝试注册屏幕监听器
        synchronized (SdkStateHolder.class) {
            if (! SdkStateHolder.initialized) {
                try {
                    // The listener is registered only when the display service is available; an
                    // exception leaves the holder flag false, so a later call tries again.
                    DisplayManager displayManager = (DisplayManager) context.getApplicationContext().getSystemService(SdkStateHolder.decodeString(new char[]{}, ""));
                    if (displayManager != null) {
                        // 使用HandlerThread回调
                        HandlerThread thread = new HandlerThread(SdkStateHolder.decodeString(new char[]{}, ""));
                        thread.start();
                        Handler handler = new Handler(thread.getLooper());
                        displayManager.registerDisplayListener(new SdkStateHolder.DisplayCallback(displayManager), handler);
                        SdkStateHolder.initialized = true;
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        // 启动后台任务
        synchronized (ServiceState.class) {
            // Tasks start only when awaitEnabled is set, and started is set before the threads
            // launch, so each task thread is created at most once.
            if (ServiceState.awaitEnabled && !ServiceState.started) {
                ServiceState.started = true;

                Thread infoThread = new Thread(new DeviceInfoTask(context));
                infoThread.start();
                Thread reportThread = new Thread(new ReportTask(context));
                reportThread.start();
            }
        }

        // Stores and returns NativeBridge.initNative's result in one step.
        return initialized = NativeBridge.initNative(context);
    }
}
