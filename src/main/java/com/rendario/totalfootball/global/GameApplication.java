package com.rendario.totalfootball.global;

import android.app.Application;

import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.sdkbase.BaseApplicationManager;

/**
 * The app's start: the SDK's application context and crash capture.
 */
public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        GalaContext.applicationContext = this;
        BaseApplicationManager.init(this);
    }
}
