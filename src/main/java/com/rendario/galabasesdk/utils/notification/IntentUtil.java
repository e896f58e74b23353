package com.rendario.galabasesdk.utils.notification;

import android.app.PendingIntent;

public class IntentUtil
{
    /**
     * The OR keeps the caller's flags, e.g. FLAG_CANCEL_CURRENT.
     */
    public static int appendImmutableFlag(int flag) {
        // 添加FLAG_IMMUTABLE
        return flag | PendingIntent.FLAG_IMMUTABLE;
    }
}
