package com.rendario.galabasesdk.utils.notification;

public class IntentUtil
{
    /**
     * 0x04000000 is PendingIntent.FLAG_IMMUTABLE. The OR keeps the caller's flags, e.g.
     * FLAG_CANCEL_CURRENT.
     */
    public static int appendImmutableFlag(int flag) {
        // 添加FLAG_IMMUTABLE
        return flag | 0x04000000;
    }
}
