/*
 * Schedules reminder broadcasts and posts notifications for them. setTodayPush reads a JSON object
 * kept in default SharedPreferences under PUSH_DATA, with epoch-millisecond keys and message
 * values, and sets one AlarmManager broadcast to the PushReceiver component for each future entry,
 * plus a daily reset alarm. Alarms are matched by action, component and request code, so
 * deleteAlarm must rebuild the same intent and codes that setAlarmTime used.
 * doNotificationWithProgress turns a "title{#}text{#}url" string into a notification. The integer
 * code is reused as the PendingIntent request code and as the notification id, so a repeated code
 * replaces the earlier alarm or notification.
 */
package com.rendario.galabasesdk.utils.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.rendario.galabasesdk.utils.R;
import com.rendario.galabasesdk.utils.dataProcessing.StringUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONObject;

public class PushNotification
{
    public static final String PUSH_DATA = "com.rendario.galabasesdk.utils.notification.pushData";//提示消息数据原始数
    /**
     * Request codes for reminders run upward from here, one per scheduled entry; deleteAlarm
     * clears only the first 30.
     */
    public static final int ALARM_ID_START = 99999999; //提示消息ID起始点
    /**
     * Kept outside the reminder code range so cancelling reminders never touches the reset alarm.
     */
    public static final int ALARM_REPEAT_CODE = 999999998;//重置用的请求码
    public static final String PUSH_SERVICE_ACTION = "com.rendario.galabasesdk.utils.notification.pushservice"; //提示广播动作
    public static final String PUSH_SERVICE_ACTION_RESET = "com.rendario.galabasesdk.utils.notification.pushservice_reset";
    public static final String EXTRA_PUSH_CONTENT = "push_content";
    public static final String EXTRA_PUSH_CODE = "push_code";
    public static final String EXTRA_PACKAGE_NAME = "package_name";

    //设置已保存数据中未过期的提醒
    public static void setTodayPush(Context mContext, String pushAction)
    {
        // Earlier reminders for this action are cancelled first, so a rebuilt schedule does not
        // keep alarms from a previous run.
        deleteAlarm(mContext, pushAction);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        String pushData = sp.getString(PushNotification.PUSH_DATA, "");
        // With no stored data the method returns before resetPush, so no daily reset alarm is set
        // in that case.
        if (pushData.equals(""))
            return;

        try
        {
            Calendar today = Calendar.getInstance(TimeZone.getDefault()); //获取系统当前时间；
            Long now = today.getTimeInMillis();
            GalaLogManager.LogI("notification:now time:" + now);

            int index = 0;
            // Entries are visited in the JSONObject's key order; a key that is not a number makes
            // Long.parseLong throw, which aborts the remaining entries and skips resetPush.
            JSONObject jo = new JSONObject(pushData);
            for (Iterator<String> it = jo.keys(); it.hasNext(); )
            {
                String time = it.next();
                String content = jo.getString(time);

                if (!"".equals(time) && !"".equals(content))
                {
                    today.setTimeInMillis(Long.parseLong(time));

                    GalaLogManager.LogI("notification:push time:" + today.getTimeInMillis());

                    // Past entries do not advance index, so codes stay contiguous: with now at
                    // 1000 and keys 500, 2000 and 3000, only two alarms are set, with codes
                    // 99999999 and 100000000.
                    if (today.getTimeInMillis() < now)
                    {
                        continue;
                    }
                    setAlarmTime(mContext, pushAction, today.getTimeInMillis(), content, PushNotification.ALARM_ID_START + index);
                    index++;
                }
            }
            resetPush(mContext);
        } catch (Exception e)
        {
            GalaLogManager.e(e);
        }
    }

    //重置定时任务  最终结果  明天6点
    public static void resetPush(Context mContext)
    {
        // Sets a broadcast with PUSH_SERVICE_ACTION_RESET for 06:00 tomorrow, repeating every day,
        // under the fixed request code ALARM_REPEAT_CODE.
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent resetIntent = new Intent(PUSH_SERVICE_ACTION_RESET);
        resetIntent.setComponent(new ComponentName(mContext.getPackageName(), "com.rendario.galabasesdk.utils.notification.PushReceiver"));
        PendingIntent resetpi = PendingIntent.getBroadcast(mContext, ALARM_REPEAT_CODE, resetIntent, IntentUtil.appendImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // The default Calendar is lenient, so adding a day past month end rolls over (31 January
        // becomes 1 February); seconds and milliseconds keep their current values.
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
        calendar.set(Calendar.HOUR_OF_DAY, 6);
        calendar.set(Calendar.MINUTE, 0);
        // Any earlier reset alarm with the same intent and code is removed before the new
        // repeating one is set.
        am.cancel(resetpi);
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, resetpi);
    }

    //为指定的时间设置定时任务
    public static void setAlarmTime(Context mContext, String pushAction, long timeInMillis,
                                    String content, int code)
    {
        // The intent carries the content, code and package name as extras for PushReceiver;
        // request code and notification code are the same value.
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(pushAction);
        intent.setComponent(new ComponentName(mContext.getPackageName(), "com.rendario.galabasesdk.utils.notification.PushReceiver"));
        intent.putExtra(EXTRA_PUSH_CONTENT, content);
        intent.putExtra(EXTRA_PUSH_CODE, code);
        intent.putExtra(EXTRA_PACKAGE_NAME, mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, code, intent, IntentUtil.appendImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        Date curDate = new Date(timeInMillis);
        String str = formatter.format(curDate);
        GalaLogManager.LogI("推送时间-》" + str);
        // From Android 12 on, the alarm is set with set, which the system may defer; older
        // versions use setExactAndAllowWhileIdle, which fires at the given time even in idle mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            am.set(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
        } else
        {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
        }

    }

    //移除定时任务
    public static void deleteAlarm(Context mContext, String pushAction)
    {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(pushAction);
        intent.setComponent(new ComponentName(mContext.getPackageName(), "com.rendario.galabasesdk.utils.notification.PushReceiver"));
        // Extras are not part of PendingIntent matching, so an intent with only the action and
        // component is enough to cancel each reminder in codes ALARM_ID_START to ALARM_ID_START +
        // 29.
        for (int i = ALARM_ID_START; i < ALARM_ID_START + 30; i++)
        {
            PendingIntent pi = PendingIntent
                    .getBroadcast(mContext, i, intent, IntentUtil.appendImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));

            am.cancel(pi);
        }
    }

    public static void doNotification(Context context, int code, String content)
    {
        // A progress of -1 selects the ordinary notification path: high-importance channel, sound,
        // and no progress bar.
        doNotificationWithProgress(context, code, content, -1);
    }

    public static void doNotificationWithProgress(Context context, int code, String content, int progress)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String contentTitle = "";// 推送提醒标题
        String contentText = "";// 推送提醒内容
        String contentUrl = "";// 推送提醒跳转地址
        //格式contentTitle + "{#}" + contentText + {#}{contentUrl};
        if (content.contains("{#}"))
        {
            String[] s = content.split("\\{#\\}", -1);
            contentTitle = s[0];
            contentText = s[1];
            if (s.length > 2)
            {
                contentUrl = s[2];
            }
        } else
        {
            contentText = content;
        }
        String noticeStr = "";
        // The ticker is the first 20 characters of the text, or the whole text when shorter.
        if (contentText.length() >= 20)
        {
            noticeStr = contentText.substring(0, 20);
        } else
        {
            noticeStr = contentText;
        }
        //有跳转地址时打开该地址，否则启动应用
        Intent intent;
        // Without a URL the app's launch intent is used; if the package has none, the method
        // returns without posting anything.
        if (TextUtils.isEmpty(contentUrl)) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) {
                return;
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contentUrl));
            //限定由本应用打开
            intent.setPackage(context.getPackageName());
        }
        // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TOP brings an
        // existing instance forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isNotification", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, code, intent, IntentUtil.appendImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));
        Notification notification = null;
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Both variants use the package name as channel id; the system keeps the
                // importance a channel was first created with, so whichever call comes first fixes
                // it for later ones.
                String channelId = context.getPackageName();
                String channelName = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA).loadLabel(context.getPackageManager()) + "";

                NotificationChannel channel;
                if (progress >= 0)
                {
                    channel = new NotificationChannel(channelId,
                            channelName, NotificationManager.IMPORTANCE_LOW);
                    channel.setSound(null, null);
                } else
                {
                    channel = new NotificationChannel(channelId,
                            channelName, NotificationManager.IMPORTANCE_HIGH);
                }

                notificationManager.createNotificationChannel(channel);


                Notification.Builder builder = new Notification.Builder(context, channelId);
                // An empty title falls back to the application label, loaded the same way as the
                // channel name.
                builder
                        .setTicker(noticeStr)
                        .setContentTitle(StringUtil.checkIsEmpty(contentTitle) ? context.getPackageManager().getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA).loadLabel(context.getPackageManager()) + "" : contentTitle)
                        .setContentText(contentText)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(getSmallIcon(context))
                        .setColor(getColorInt(context))
                        .setLargeIcon(getAppIcon(context.getPackageManager(), context.getPackageName()));

                if (progress >= 0)
                {
                    builder.setProgress(100, progress, false);
                }
                notification = builder.build();
            } else
            {
                // Before Android 8 the large icon is the app icon cast to BitmapDrawable, so an
                // icon of another drawable type would throw ClassCastException here.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder
                        .setTicker(noticeStr)
                        .setContentTitle(StringUtil.checkIsEmpty(contentTitle) ? context.getPackageManager().getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA).loadLabel(context.getPackageManager()) + "" : contentTitle)
                        .setContentText(contentText)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(getSmallIcon(context))
                        .setColor(getColorInt(context))
                        .setLargeIcon(((BitmapDrawable) context.getApplicationInfo().loadIcon(context.getPackageManager())).getBitmap());

                if (progress >= 0)
                {
                    builder.setProgress(100, progress, false);
                }

                notification = builder.build();
            }

        } catch (PackageManager.NameNotFoundException e)
        {
            GalaLogManager.e(e);
        }

        // A NameNotFoundException above leaves notification null, and nothing is posted.
        if (notification != null)
        {
            // Sound is added only for ordinary notifications, matching the silent low-importance
            // channel used for progress updates.
            if (progress < 0)
            {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            // 点击后清除通知
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Posting again with the same code replaces the shown notification, which is how
            // repeated progress calls update one bar.
            notificationManager.notify(code, notification);
        }
    }

    private static int getSmallIcon(Context context)
    {
        ApplicationInfo appInfo = context.getApplicationInfo();
        // A drawable named gala_notify_icon in the host app takes priority; getIdentifier returns
        // 0 when it is absent, and the app icon is used then.
        int smallIconId = context.getResources().getIdentifier("gala_notify_icon", "drawable", appInfo.packageName);
        if (smallIconId == 0)
        {
            smallIconId = context.getApplicationInfo().icon;
        }
        return smallIconId;
    }

    private static int getColorInt(Context context)
    {
        int color = 0;
        ApplicationInfo appInfo = context.getApplicationInfo();
        // Uses the host app's colorDark resource when defined, otherwise the library's transparent
        // color.
        int colorId = context.getResources().getIdentifier("colorDark", "color", appInfo.packageName);
        if (0 == colorId)
        {
            color = context.getResources().getColor(R.color.colorTransparent);
        } else
        {
            color = context.getResources().getColor(colorId);
        }
        return color;
    }

    public static void cancelNotification(Context context, int code)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(code);
    }

    /**
     * Returns the icon's own bitmap for a BitmapDrawable, renders an AdaptiveIconDrawable to a new
     * bitmap, and returns null for any other drawable type or when the package is not found.
     */
    public static Bitmap getAppIcon(PackageManager pm, String pkgName)
    {
        Bitmap bitmap = null;
        try
        {
            Drawable drawable = pm.getApplicationIcon(pkgName);

            if (drawable instanceof BitmapDrawable)
            {
                return ((BitmapDrawable) drawable).getBitmap();
            }

            if (drawable instanceof AdaptiveIconDrawable)
            {
                Drawable backgroundDr = ((AdaptiveIconDrawable) drawable).getBackground();
                Drawable foregroundDr = ((AdaptiveIconDrawable) drawable).getForeground();

                Drawable[] layers = new Drawable[2];
                layers[0] = backgroundDr;
                layers[1] = foregroundDr;

                LayerDrawable layerDrawable = new LayerDrawable(layers);

                int width = layerDrawable.getIntrinsicWidth();
                int height = layerDrawable.getIntrinsicHeight();

                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);

                // Bounds must be set before draw, or the layers would render at zero size; here
                // they fill the bitmap, which is sized to the layer drawable's intrinsic width and
                // height.
                layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                layerDrawable.draw(canvas);
                return bitmap;

            }

        } catch (PackageManager.NameNotFoundException e)
        {
            GalaLogManager.e(e);
        }
        return bitmap;
    }

}
