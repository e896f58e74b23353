package com.rendario.galabasesdk.logmanageradapter;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * The log system as the game and the SDK's parts see it.
 */
public interface ILogManager {
    void logFromUnity(Activity activity, String logData);

    void updateUserInfo(Activity activity, String userId, String serverId, String serverName);

    void log(Context context, int logLevel, String tag, String msg);

    void logTAFromPlatform(Context context, String eventName, String ext);

    void logTAFromPlatform(Context context, JSONObject eventInfo);

    void clear();
}
