/*
 * Routes log requests to LogManager, TAManager and TAReporter. logFromUnity decodes a JSON string
 * and chooses the target by its logWayType and logType. log maps a numeric level to a platform log
 * method. The two TA overloads send analytics events. updateUserInfo and clear pass through to
 * LogManager's shared instance.
 */
package com.rendario.galabasesdk.logmanageradapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.galalog.ta.TAManager;
import com.rendario.galabasesdk.galalog.ta.TAReporter;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewLogManager implements ILogManager {
    @Override
    public void logFromUnity(Activity activity, String logData) {
        String logWayType;
        String logType;
        String logContent;
        String extraInfos;
        try {
            // optString returns an empty string for a missing key, so a message without logWayType
            // or logType matches no case and is dropped quietly.
            JSONObject jsonObject = new JSONObject(logData);
            logWayType = jsonObject.optString("logWayType");
            logType = jsonObject.optString("logType");
            logContent = jsonObject.optString("logContent");
            extraInfos = jsonObject.optString("extraInfos");
            // ALL, GalaLog and Kibana share one path to LogManager.game(), TGA goes to TAManager,
            // and any other value is ignored. For example,
            // {"logWayType":"Kibana","logType":"Warning","logContent":"x"} calls warn("x", "").
            switch (logWayType) {
                case "ALL":
                case "GalaLog":
                case "Kibana":
                    switch (logType) {
                        case "Info":
                            LogManager.game().info(logContent, extraInfos);
                            break;
                        case "Warning":
                            LogManager.game().warn(logContent, extraInfos);
                            break;
                        case "Error":
                            LogManager.game().error(logContent, extraInfos);
                            break;
                        case "CheckUrl":
                            // The defaults apply when the message has no checkUrl key: logContent
                            // is the URL, port 80, 4 pings, no server list and no download test
                            // URL.
                            String checkUrl = logContent;
                            String socketHost = "";
                            int socketPort = 80;
                            int pingCount = 4;
                            List<String> serverList = null;
                            String downloadTestUrl = null;
                            boolean shouldPublishProgress = false;
                            // The other fields are read only when checkUrl is present. If checkUrl
                            // is present but downloadTestUrl is absent, downloadTestUrl becomes an
                            // empty string, not null.
                            if (jsonObject.has("checkUrl")) {
                                checkUrl = jsonObject.optString("checkUrl");
                                socketHost = jsonObject.optString("socketHost");
                                socketPort = jsonObject.optInt("socketPort", 80);
                                pingCount = jsonObject.optInt("pingCount", 4);
                                // serverList is a string holding JSON-encoded array text, parsed
                                // again here. Malformed text throws JSONException, which skips the
                                // diagnose call entirely.
                                String servers = jsonObject.optString("serverList");
                                if (!TextUtils.isEmpty(servers)) {
                                    JSONArray serverListArr = new JSONArray(servers);
                                    serverList = new ArrayList<>();
                                    for (int i = 0; i < serverListArr.length(); i++) {
                                        serverList.add(serverListArr.optString(i));
                                    }
                                }
                                downloadTestUrl = jsonObject.optString("downloadTestUrl");
                                shouldPublishProgress = jsonObject.optBoolean("shouldPublishProgress", false);
                            }
                            LogManager.diagnose(
                                    logContent,
                                    extraInfos,
                                    checkUrl, socketHost, socketPort, pingCount, serverList, downloadTestUrl, shouldPublishProgress);
                            break;
                    }
                    break;
                case "TGA":
                    TAManager.getInstance().log(logContent);
                    break;
            }
        } catch (JSONException e) {
            // Every parse failure ends here. It is logged and not rethrown, so the caller never
            // learns that the message was dropped.
            GalaLogManager.logE(e);
        }
    }

    @Override
    public void updateUserInfo(Activity activity, String userId, String serverId, String serverName) {
        //更新用户、服务器信息
        LogManager.getInstance().configEditor().userId(userId).serverId(serverId).serverName(serverName).apply();
    }

    @Override
    public void log(Context context, int logLevel, String tag, String msg) {
        //android端
        LogManager.GalaLog android = LogManager.platform();
        switch (logLevel) {
            case 0:
                android.debug(tag, msg);
                break;
            case 1:
                android.info(tag, msg);
                break;
            case 2:
                android.warn(tag, msg);
                break;
            case 3:
                android.error(tag, msg);
                break;
            case 4:
                android.crash(tag, msg);
                break;
            default:
                break;
        }
    }

    @Override
    public void logTAFromPlatform(Context context, String eventName, String ext) {
        new TAReporter().eventName(eventName).ext(ext).commit();
    }

    @Override
    public void logTAFromPlatform(Context context, JSONObject eventInfo) {
        TAManager.getInstance().log(eventInfo);
    }

    @Override
    public void clear() {
        LogManager.getInstance().clear();
    }
}
