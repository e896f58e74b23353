/*
 * Game activity that plugs this game's observers into the GameActivity base and leaves startup
 * breadcrumbs in Crashlytics. getSdkLifecycleObserver and getGameActivityLifecycleObserver supply
 * the observers the base uses. GameLifecycleObserver adds a logging node to the splash chain and
 * answers named string commands from the game. Each handled command returns a string, and unknown
 * names go to the base handler.
 */
package com.rendario.totalfootball.global;

import android.app.Activity;
import android.os.Bundle;

import com.rendario.galabasesdk.chain.Chain;
import com.rendario.galabasesdk.chain.impl.RunnableNode;
import com.rendario.galabasesdk.lifecycle.GameActivityLifecycleObserver;
import com.rendario.galabasesdk.lifecycle.LifecycleObserver;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.sdkbase.CommonGameLifecycleObserver;
import com.rendario.sdkbase.GameActivity;
import com.rendario.sdkbase.utils.FirebaseCrashlyticsHelper;
import com.rendario.sdkbase.utils.PackageUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Method;

public class GameEntry extends GameActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The breadcrumb is queued before super.onCreate, so it comes ahead of anything the base
        // initialisation logs.
        FirebaseCrashlyticsHelper.log("UnityPlayer init");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected LifecycleObserver getSdkLifecycleObserver() {
        return new SdkLifecycleObserver();
    }

    @Override
    protected GameActivityLifecycleObserver getGameActivityLifecycleObserver() {
        return new GameLifecycleObserver();
    }

    private static class GameLifecycleObserver extends CommonGameLifecycleObserver {
        @Override
        protected Chain initChain(Activity activity) {
            FirebaseCrashlyticsHelper.log("splash start");
            Chain chain = super.initChain(activity);
            // This node is added after the ones the base chain built, so it is placed last in the
            // chain.
            chain.addNode(new RunnableNode(new Runnable() {
                @Override
                public void run() {
                    FirebaseCrashlyticsHelper.log("show UnityPlayer");
                }
            }));
            return chain;
        }

        @Override
        protected String dealWithCustomFunctions(final Activity activity, String message, String value) {
            switch (message) {
                case "PackageCatch": {
                    try {
                        // The class is found by name at runtime, and its static no-argument get
                        // must return a String[]. Any failure, such as a missing class, missing
                        // method or wrong type, returns "" rather than the "NIL" that PackageUtil
                        // uses for no matches.
                        Class interestedPackage = Class.forName("com.rendario.legendaryfootball.commonresource.InterestedPackage");
                        Method m = interestedPackage.getMethod("get");
                        String[] interestedPackages = (String[]) m.invoke(null);
                        return PackageUtil.findInterestedPackages(activity,interestedPackages);
                    } catch (Exception e) {
                        GalaLogManager.e(e);
                        return "";
                    }
                }
                case "firebase_crashlytics_custom_key": {
                    if (value != null) {
                        // The value is split on the literal "{#}". For "level{#}12", the key is
                        // "level" and the value is the string "12". Any other number of parts is
                        // ignored.
                        String[] kvString = value.split("\\{#\\}");
                        if (kvString.length == 2) {
                            FirebaseCrashlytics.getInstance().setCustomKey(kvString[0],kvString[1]);
                        }
                    }
                    return "";
                }
                case "crash_test": {
                    // The crash is posted to the main thread, so "" is returned here before the
                    // app dies.
                    FirebaseCrashlyticsHelper.testCrash();
                    return "";
                }
                case "firebase_crashlytics_log": {
                    // A null value is still logged, and string concatenation turns it into the
                    // text "null".
                    FirebaseCrashlyticsHelper.log(value);
                    return "";
                }
            }
            return super.dealWithCustomFunctions(activity, message, value);
        }

        @Override
        protected boolean enablePush() {
            // 开启推送
            return true;
        }
    }
}
