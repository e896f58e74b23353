/*
 * Sets up push notifications for the game. From the second recorded call onward it first creates a
 * default notification channel, then it starts whichever push library class is found. A
 * process-wide flag and a stored preference together mark the very first call, on which the
 * channel is skipped. The result is "false" when neither push class exists, and an empty string
 * otherwise.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galapushsdk.GalaPushUtil;
import com.rendario.galapushsdk.push.core.GalaPushManager;

public class PushFunction implements GalaSdkIFunction {

    private static final String KEY_FIRST_CALL_PUSH_FUNCTION = "first_call_push_function";//首次启动初始化

    /**
     * Stays true until the stored preference is read as false, and after that the preference is
     * never read again in this process.
     */
    private static boolean isFirstCall = true;

    @Override
    public Object call(String functionInfo, Activity activity) {
        if(isFirstCall){
            // Example: on a fresh install the preference is absent, so the default true is kept,
            // false is stored and no channel is made. A later call in the same process finds the
            // flag still true, rereads the preference as false and creates the channel.
            isFirstCall = SharedPreferenceManager.getBoolean(KEY_FIRST_CALL_PUSH_FUNCTION,true,activity);
        }
        if(isFirstCall){
            SharedPreferenceManager.putBoolean(KEY_FIRST_CALL_PUSH_FUNCTION,false,activity);
        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence appName;
                String packageName = activity.getPackageName();
                try {
                    PackageManager packageManager = activity.getPackageManager();
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName,PackageManager.GET_META_DATA);
                    appName = applicationInfo.loadLabel(packageManager);
                } catch (PackageManager.NameNotFoundException e) {
                    GalaLogManager.e(e);
                    appName = "Default";
                }
                try {
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
                    // The package name is the channel id and the app label its visible name, with
                    // "Default" if the label lookup fails.
                    NotificationChannel notificationChannel = new NotificationChannel(packageName,appName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(notificationChannel);
                } catch (Exception e) {
                    GalaLogManager.e(e);
                }
            }
        }
        // The newer push manager wins when both classes are present.
        if(ClassUtil.checkIfExistsClass("com.rendario.galapushsdk.push.core.GalaPushManager")){
            GalaPushManager.init(activity);//使用新版push的接口
        }else if (ClassUtil.checkIfExistsClass("com.rendario.galapushsdk.GalaPushUtil")){
            GalaPushUtil.getInstance().init(activity);//使用旧版的push接口
        }else {
            return "false";
        }
        return "";
    }
}
