/*
 * Reports total device memory as a string holding a whole number of megabytes.
 */
package com.rendario.sdkbase;

import android.app.ActivityManager;
import android.content.Context;

public class GetMemoryInfoFunction {
    public static String getTotalMem(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Fills totalMem. The return then divides it by 1024 twice with integer division, so
        // 4294967296 bytes gives "4096".
        activityManager.getMemoryInfo(memoryInfo);
        // 总内存，单位 MB
        return "" + memoryInfo.totalMem / 1024 / 1024;
    }
}
