/*
 * Reads the target SDK level that the app declares, from its ApplicationInfo.
 */
package com.rendario.galabasesdk.utils.appinfo;

import android.content.Context;

public class ApplicationInfoUtil {
    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }
}
