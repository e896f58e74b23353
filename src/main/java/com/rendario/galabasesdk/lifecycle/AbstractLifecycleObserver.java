/*
 * Gives an empty body for every LifecycleObserver callback, so a subclass overrides only the
 * events it cares about and ignores the rest. Because each method does nothing, calling super from
 * an override is harmless, and a subclass can add the observer to LifecycleManager without writing
 * all fifteen methods.
 */
package com.rendario.galabasesdk.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * 生命周期基类
 */

public abstract class AbstractLifecycleObserver implements LifecycleObserver{
    /**
     * Runs before onCreate, with only a Context and no Activity, so overrides here cannot reach
     * the activity.
     */
    @Override
    public void attachBaseContext(Context context) {

    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onRestart(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {

    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {

    }

    @Override
    public void onMultiWindowModeChanged(Activity activity, boolean isInMultiWindowMode) {

    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * The default return of false marks the event as not consumed.
     */
    @Override
    public boolean dispatchKeyEvent(Activity activity, KeyEvent event) {
        // Returning false lets LifecycleManager go on offering the key event to the observers
        // registered before this one.
        return false;
    }
}
