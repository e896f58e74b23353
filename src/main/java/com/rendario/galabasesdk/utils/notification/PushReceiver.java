package com.rendario.galabasesdk.utils.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms PushNotification sets: a reminder alarm shows its stored content as a
 * notification, the daily reset alarm schedules the stored reminders again.
 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (PushNotification.PUSH_SERVICE_ACTION.equals(action)) {
            int code = intent.getIntExtra(PushNotification.EXTRA_PUSH_CODE, PushNotification.ALARM_ID_START);
            PushNotification.doNotification(context, code, intent.getStringExtra(PushNotification.EXTRA_PUSH_CONTENT));
        } else if (PushNotification.PUSH_SERVICE_ACTION_RESET.equals(action)) {
            PushNotification.setTodayPush(context, PushNotification.PUSH_SERVICE_ACTION);
        }
    }
}
