/*
 * Sets the callbacks an observer receives: Activity lifecycle steps and the related window,
 * intent, result, permission and key events, each given the activity involved. LifecycleManager
 * implements the same interface, so it can stand in wherever an observer is expected while
 * forwarding to its list.
 */
package com.rendario.galabasesdk.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * 生命周期
 */

public interface LifecycleObserver {
    /**
     * Gets only a Context, because it comes before any Activity instance exists.
     */
    void attachBaseContext(Context base);

    void onCreate(Activity activity, Bundle savedInstanceState);

    void onRestart(Activity activity);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onWindowFocusChanged(Activity activity, boolean hasFocus);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onMultiWindowModeChanged(Activity activity, boolean isInMultiWindowMode);

    void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults);

    /**
     * Return true to consume the event; LifecycleManager then stops offering it to observers
     * registered earlier.
     */
    boolean dispatchKeyEvent(Activity activity, KeyEvent event);
}
