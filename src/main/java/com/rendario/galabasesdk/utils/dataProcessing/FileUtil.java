package com.rendario.galabasesdk.utils.dataProcessing;

import android.content.Context;

public class FileUtil {
    /**
     * A key of the SDK properties file; "unknow" when the key is missing.
     */
    public static String readSDKPropertyInfo(Context context, String key) {
        String value = PropertiesHelper.getSdkConfig(context).getString(key);
        return value.isEmpty() ? "unknow" : value;
    }
}
