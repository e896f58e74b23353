package com.rendario.galabasesdk.base.functions;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.rendario.galabasesdk.utils.macro.GalaContext;

/**
 * Memory figures of the app and the device, in megabytes and percent.
 */
public class GetSystemUsageInfoFunction {
    /**
     * This process's proportional set size in MB.
     */
    public static long getAppPssMemory() {
        return Debug.getPss() / 1024;
    }

    /**
     * The device's total memory in MB.
     */
    public static long getPhoneTotalMemory() {
        return getMemoryInfo().totalMem / 1024 / 1024;
    }

    /**
     * The share of the device's memory in use, as "57%".
     */
    public static String getUsedPercentValue() {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo();
        if (memoryInfo.totalMem <= 0) {
            return "0%";
        }
        return (memoryInfo.totalMem - memoryInfo.availMem) * 100 / memoryInfo.totalMem + "%";
    }

    private static ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) GalaContext.applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }
}
