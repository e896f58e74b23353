package com.rendario.galabasesdk.permission;

import android.app.Activity;

/**
 * SKELETON (issue 6).
 */
public class GalaPermissionManager {
    private static final GalaPermissionManager instance = new GalaPermissionManager();

    public static GalaPermissionManager getInstance() {
        return instance;
    }

    public void requestPermission(Activity activity, String permission, GalaPermissionListener listener) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }
}
