/*
 * Keeps process-wide static SDK state: login and team fields with starting values from a static
 * block, package and manifest data filled by initData, and a start time used to build a date key.
 * Every field is public and mutable, so any code may overwrite it. initData must run first for the
 * package, version and start-time fields to be set.
 */
package com.rendario.sdkbase;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SDKData {
    public static String paymentType;
    public static String notifyUrl;
    public static boolean hasLogin;
    public static String accountID;
    public static String userName;
    public static String teamID;
    public static String teamName;
    public static String gem;
    public static String level;
    public static String token;
    public static int versionCode;
    public static String versionName;
    public static String packageName;
    public static int appNameID;
    public static String WECHAT_APPKEY;
    public static String QQ_APPID;
    public static String RE_YUN_APPKEY;
    public static String APP_URL;
    public static String appLinkUrl;
    public static String fbPreviewImageUrl;
    public static String GOOGLE_CLIENT_ID;
    public static String CHANNEL;
    public static boolean isFTPEnable = true;
    public static boolean isLogEnable = true;
    public static String serverID;
    public static String serverName;
    public static Activity activity;
    public static long startTime;


    /**
     * Times use underscores instead of colons, so 14:05:09 appears as 14_05_09.
     */
    public static SimpleDateFormat mdateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");

    /**
     * Formats startTime. Before initData runs it is 0, which formats as the epoch in the default
     * time zone.
     */
    public static String getDateKey() {
        Date date = new Date(startTime);
        return mdateFormat.format(date);
    }

    static {
        // Runs once when the class loads, after the field initializers above it, so these login
        // and team fields have values before any login.
        hasLogin = false;
        token = "none";
        teamID = "tinft";
        teamName = "ifnt";
        serverID = "svr900";
        serverName = "svrname";
    }

    public static boolean isLogined = false;

    public static boolean isDebug = false;

    public static long createTime;

    public static String twitterConsumer;
    public static String twitterConsumerSecret;
    public static String testData = "";
    public static boolean isInit = false;

    /**
     * Records startTime, the activity and package values, then reads version and manifest
     * metadata. A lookup failure or a missing metadata bundle is logged and leaves the remaining
     * fields in the try unset. WECHAT_APPKEY is assigned again after the try in either case.
     */
    public static void initData(Activity activity){
        startTime = System.currentTimeMillis();
        SDKData.activity = activity;
        packageName = activity.getPackageName();
        // getIdentifier returns 0 when no string resource named gala_app_name exists.
        appNameID = activity.getResources().getIdentifier("gala_app_name", "string", packageName);
        // getVersionName
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
            ApplicationInfo appInfo = activity.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            WECHAT_APPKEY = appInfo.metaData.getString("WECHAT_ID");
            RE_YUN_APPKEY = appInfo.metaData.getString("RE_YUN_APPKEY");


            // getInt returns 0 for a missing key, so an absent QQ_APP_ID becomes the text 0.
            QQ_APPID = String.valueOf(appInfo.metaData.getInt("QQ_APP_ID"));
            appLinkUrl = appInfo.metaData.getString("FB_APP_LINK_URL");
            fbPreviewImageUrl = appInfo.metaData.getString("FB_PREVIEW_IMAGE_URL");
        } catch (Exception e) {
            GalaLogManager.LogE(GalaLogManager.getThrowableStackTrace(e));
        }

        WECHAT_APPKEY = "YOUR_WECHAT_APP_ID";

    }



    /**
     * Builds a multi-line debug dump of selected fields. Null fields print as null, and gem ends
     * the text with no trailing newline.
     */
    public static String toStaticString() {
        String result = "";
        result += "hasLogin" + hasLogin + " " + "\n";
        result += "token:" + token + " " + "\n";
        result += "notifyUrl:" + notifyUrl + " " + "\n";
        result += "userName:" + userName + " " + "\n";
        result += "teamName:" + teamName + " " + "\n";
        result += "packageName:" + packageName + " " + "\n";
        result += "WECHAT_APPKEY:" + WECHAT_APPKEY + " " + "\n";
        result += "APP_URL:" + APP_URL + " " + "\n";
        result += "teamID:" + teamID + " " + "\n";
        result += "level:" + level + " " + "\n";
        result += "serverName:" + serverName + " " + "\n";
        result += "serverID:" + serverID + " " + "\n";
        result += "gem:" + gem;
        return result;
    }
}
