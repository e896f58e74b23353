package com.rendario.galabasesdk.base;

import android.app.Activity;

import com.rendario.galabasesdk.lifecycle.AbstractActivityLifecycleObserver;
import com.rendario.galabasesdk.permission.GalaPermissionManager;

/**
 * The SDK's duties in the host activity's lifecycle: permission results go to
 * GalaPermissionManager.
 */
public class BaseSdkLifecycleObserver extends AbstractActivityLifecycleObserver {
    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        GalaPermissionManager.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }
}
