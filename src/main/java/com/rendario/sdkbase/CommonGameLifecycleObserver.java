/*
 * Drives game start-up on top of the base lifecycle observer. initSdk sets notch adaptation, app
 * config, the release-time tag from manifest metadata, logging and tracking, SDKData, a
 * custom-function listener and, when enabled, push handling. initChain builds a splash chain whose
 * last screen waits until the game sends the unity_ready custom function. That call sets a flag in
 * the chain bundle, and a main-thread poll reads the flag before fading out.
 * dealWithCustomFunctions routes named calls from the game to device queries, network tests and
 * preferences. The chain field links these paths, so initChain must run before unity_ready arrives
 * or the flag is dropped.
 */
package com.rendario.sdkbase;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.rendario.galabasesdk.base.BaseGameLifecycleObserver;
import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.base.interfaces.CustomFunctionListener;
import com.rendario.galabasesdk.base.splash.SplashScreen;
import com.rendario.galabasesdk.base.splash.SplashScreenConfig;
import com.rendario.galabasesdk.base.splash.SplashScreenNode;
import com.rendario.galabasesdk.chain.Chain;
import com.rendario.galabasesdk.chain.SimpleChain;
import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.galalog.log.internal.LogConfig;
import com.rendario.galabasesdk.galalog.logcat.LogcatManager;
import com.rendario.galabasesdk.galalog.network.NetworkTestManager;
import com.rendario.galabasesdk.galalog.ta.TAManager;
import com.rendario.galabasesdk.galalog.ta.TAReporter;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.dataProcessing.PropertiesHelper;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.deviceInfo.AbScreenUtil;
import com.rendario.galabasesdk.utils.deviceInfo.DeviceInfoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galapushsdk.push.base.GalaPushHelper;
import com.rendario.galapushsdk.push.base.Payload;
import com.rendario.galapushsdk.push.core.GalaPushManager;
import com.rendario.sdkbase.config.AppConfig;
import com.rendario.sdkbase.utils.PackageUtil;
import com.rendario.totalfootball.R;

import java.util.List;

import org.json.JSONObject;

public class CommonGameLifecycleObserver extends BaseGameLifecycleObserver {
    /**
     * Set by initChain and read by the unity_ready case, which does nothing while this is still
     * null.
     */
    private Chain chain;
    /**
     * Release-time tag from the releaseTime metadata entry, read in initSdk. If the metadata
     * bundle is missing, the exception comes before the assignment and this stays empty. It is
     * used as the log package tag and returned by pack_time.
     */
    public static String PACKTIME = "";

    @Override
    protected void initSdk(final Activity activity) {
        // 适配刘海屏
        AbScreenUtil.adaptNotchScreen(activity, true);

        // Must run before initLogSystem, which reads AppConfig.channelInfo and
        // AppConfig.logSystemServer.
        AppConfig.initConfig(activity);

        PackageManager manager = activity.getPackageManager();
        String packageName = activity.getPackageName();
        // Any failure here, including a null metaData bundle, is logged and start-up continues.
        try {
            ApplicationInfo info = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            PACKTIME = info.metaData.getString("releaseTime");
            Log.i("packTime--》", PACKTIME);
        } catch (Exception e) {
            GalaLogManager.LogE(GalaLogManager.getThrowableStackTrace(e));
        }

        // Runs after PACKTIME is read, because the log config passes it as the package tag.
        initLogSystem(activity);
        // Records the start time and package and manifest values in SDKData.
        SDKData.initData(activity);

        // From here on, custom function calls from the game are answered by
        // dealWithCustomFunctions.
        initCustomFunctions(activity);

        // enablePush returns false in this class, so push setup only runs in subclasses that
        // override it.
        if (enablePush()) {
            GalaPushManager.prepare(activity);
            GalaPushHelper.getInstance().setOnPayloadParsedListener(new GalaPushHelper.OnPayloadParsedListener() {
                @Override
                public void onPayloadParsed(Payload payload) {
                    String opsReceiptProperties = payload.getOpsReceiptProperties();
                    // Only payloads with receipt properties are reported, as a pushCallback
                    // tracking event; other payloads are ignored.
                    if(opsReceiptProperties != null){
                        GalaLogManager.LogI("opsReceiptProperties: " + opsReceiptProperties);
                        new TAReporter().dotType("pushCallback").ext(payload.getOpsReceiptProperties()).commit();
                    }
                }
            });
            // Handles the intent that launched the activity; intents that arrive later go through
            // onNewIntent.
            handlePushOpenIntent(activity.getIntent());
        }
    }

    private void handlePushOpenIntent(Intent intent){
        GalaPushHelper.getInstance().handlePushOpenIntent(intent);
    }

    /**
     * Sets up three log outputs: the log manager with version, channel, server and pack tag; the
     * TA tracker against the same server; and logcat, whose console flag depends on the server
     * address.
     */
    private void initLogSystem(Activity context) {
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        // If the package lookup fails, versionName stays empty and is still passed into the
        // config.
        String versionName = "";
        try {
            PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        LogConfig config = new LogConfig.Builder()
                .gameType(5)
                .gameVersion(versionName)
                .channelName(AppConfig.channelInfo)
                .serverUrl(AppConfig.logSystemServer)
                .packageTag(PACKTIME)
                .build();
        LogManager.getInstance().init(context, config);


        TAManager.getInstance().init(
                context,//上下文
                5,//游戏 ID
                AppConfig.logSystemServer//打点信息服务器路径
        );
        // The server address is read again, this time from the game config properties; the console
        // decision below uses this value, not AppConfig.
        String logSystemServer = PropertiesHelper.getGameConfig(context).getString("logSystemServer");



        // Console logging is on unless the address contains 192.168 or -dev. For example, an
        // address with 192.168 gives false, and one with neither substring gives true.
        boolean isConsoleLog = !(logSystemServer.contains("192.168") || logSystemServer.contains("-dev"));
        LogcatManager.init(context,isConsoleLog);



    }

    /**
     * The listener captures this activity, so every later custom call is served with the activity
     * passed to initSdk.
     */
    private void initCustomFunctions(final Activity context) {
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().setCustomFunctionListener(new CustomFunctionListener() {
            @Override
            public String onEvent(String key, String data) {
                return dealWithCustomFunctions(context, key, data);
            }
        });
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        super.onNewIntent(activity, intent);
        // Applies the same push intent handling to intents delivered to an activity that is
        // already running.
        if (enablePush()) {
            handlePushOpenIntent(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        super.onWindowFocusChanged(activity, hasFocus);
        // Sets the immersive full-screen flags again each time the window regains focus, so the
        // status and navigation bars are hidden once more.
        if (hasFocus) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * A single splash layout; initChain adjusts the first and last screens of this config.
     */
    @Override
    protected SplashScreenConfig getSplashScreenConfig() {
        return new SplashScreenConfig(R.layout.splash);
    }

    /**
     * 处理游戏侧发来的自定义功能调用，返回结果字符串
     *
     * @param functionName
     * @param data
     */
    protected String dealWithCustomFunctions(Activity activity, String functionName, String data) {

        // A null functionName throws here, because a String switch calls hashCode. Unknown names
        // reach the final empty-string return.
        switch (functionName) {
            case "PackageCatch":
                // Acts only when the resource class exists. Its static get method is invoked by
                // reflection to get the package names to look for. Any reflection or lookup
                // failure is logged, and the call returns an empty string.
                if (ClassUtil.checkIfExistsClass("com.rendario.legendaryfootball.commonresource.InterestedPackage")) {
                    try {
                        return PackageUtil.findInterestedPackages(activity,
                                (String[]) Class.forName("com.rendario.legendaryfootball.commonresource.InterestedPackage")
                                        .getMethod("get").invoke(null));
                    } catch (Exception e) {
                        GalaLogManager.e(e);
                    }
                }
                break;

            case "get_cpu_temp":
                return String.valueOf(DeviceInfoUtil.getCPUTemperature());

            case "network_test":
                try {
                    // data must be a JSON object. Malformed or null data goes to the catch, which
                    // logs the error and sends network_test_result with an empty string.
                    JSONObject paramObject = new JSONObject(data);
                    // Without an autoLog key the test is skipped and no result event is sent, even
                    // when host and ports are present.
                    if (!paramObject.has("autoLog")) {
                        LogManager.platform().warn("未传入 autoLog 参数，不做任何操作", "网络测试打点");
                        return "";
                    }

                    // The opt getters fall back to an empty host and port 0 when a key is missing.
                    String host = paramObject.optString("host");
                    int tcpPort = paramObject.optInt("tcpPort");
                    int udpPort = paramObject.optInt("udpPort");

                    NetworkTestManager.Params params = new NetworkTestManager.Params();
                    params.host = host;
                    params.tcpPort = tcpPort;
                    params.udpPort = udpPort;
                    // The user id comes from roleId in the base SDK's BaseUpdateUserInfoFunction,
                    // not from the class of that name in this package.
                    params.userId = com.rendario.galabasesdk.base.functions.BaseUpdateUserInfoFunction.roleId;
                    params.devId = DeviceInfoUtil.getAndroidID(activity);

                    // When autoLog is present but false, the result still goes to the game but is
                    // not logged.
                    final boolean autoLog = paramObject.optBoolean("autoLog");
                    // This case returns an empty string once check is called; the game gets the
                    // result only through the network_test_result event sent from the callback.
                    NetworkTestManager.check(params, new NetworkTestManager.NetworkTestCallback() {
                        @Override
                        public void onResult(String result) {
                            if (autoLog) {
                                LogManager.platform().info(result, "网络测试打点");
                            }
                            GalaBaseSdkInteractionHelper.dispatchEventToGame("network_test_result", result);
                        }
                    });
                } catch (Exception e) {
                    LogManager.platform().info("发生异常：" + Log.getStackTraceString(e), "网络测试打点");
                    GalaBaseSdkInteractionHelper.dispatchEventToGame("network_test_result", "");
                }
                break;

            case "unity_ready":
                // Sets the flag that waitUntilUnityReady polls for.
                if (chain != null) {
                    chain.getController().getBundle().putBoolean("unity_ready", true);
                }
                break;

            case "SetBgmMute":
                // Boolean.parseBoolean stores true only for the text true in any letter case;
                // anything else, including null, stores false.
                SharedPreferenceManager.putBoolean("BgmMute",Boolean.parseBoolean(data),activity);
                break;

            case "pack_time":
                return PACKTIME;

            case "getCpu0Parameter":
                return GetCpu0ParameterFunction.getCpu0Parameter();

            case "getTotalMem":
                return GetMemoryInfoFunction.getTotalMem(activity);
        }

        return "";
    }

    @Override
    protected Chain initChain(Activity activity) {
        // 最后一个闪屏结束时等待 unity_ready 回调后再进入下一节点
        chain = new SimpleChain();
        SplashScreenConfig splashScreenConfig = getSplashScreenConfig();

        List<SplashScreen> splashList = splashScreenConfig.getSplashList();
        // If the config has no screens, the chain is returned with no nodes and no wait for
        // unity_ready.
        if (splashList.size() > 0) {
            // The first screen gets 1 as its first value and 0 as its last; the last screen gets
            // the reverse. With a single screen, the second call overwrites the first.
            splashList.get(0).setValues(1f, 1f, 1f, 1f, 1f, 1f, 0f);
            splashList.get(splashList.size() - 1).setValues(0f, 1f, 1f, 1f, 1f, 1f, 1f);
            SplashScreenNode splashScreenNode = new SplashScreenNode(activity, splashScreenConfig);
            splashScreenNode.setOnSplashEndListener(new SplashScreenNode.OnSplashEndListener() {
                @Override
                public boolean onSplashEnd(final Chain.Controller controller, final SplashScreenNode.SplashViewController splashViewController, int index, int totalCount) {
                    // For each screen except the last, returning true lets the node continue. For
                    // the last one (index totalCount-1, e.g. 2 of 3), it returns false and hands
                    // over to waitUntilUnityReady, which calls controller.next itself.
                    if (index == totalCount - 1) {
                        waitUntilUnityReady(controller, splashViewController);
                        return false;
                    }
                    return true;
                }
            });

            chain.addNode(splashScreenNode);
        }

        return chain;
    }

    /**
     * Checks the unity_ready bundle flag on the main thread every 100 ms, with no limit on
     * retries. Once the flag is set, it fades the splash view's alpha from 1 to 0 over 500 ms,
     * then removes the view and advances the chain.
     */
    private void waitUntilUnityReady(final Chain.Controller controller, final SplashScreenNode.SplashViewController splashViewController) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if (controller.getBundle().getBoolean("unity_ready")) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(splashViewController.getSplashView(), "alpha", 1.0f, 0f).setDuration(500);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The view is removed only after the fade ends, and next is called
                            // after that, so the following node starts with the splash gone.
                            splashViewController.removeSplashView();
                            controller.next();
                        }
                    });
                    animator.start();
                } else {
                    // 未就绪则 100ms 后再次检查
                    mainHandler.postDelayed(this, 100);
                }
            }
        });
    }

    /**
     * A hook for subclasses: returning true turns on push preparation, payload reporting and
     * intent handling in initSdk and onNewIntent.
     */
    protected boolean enablePush() {
        return false;
    }
}
