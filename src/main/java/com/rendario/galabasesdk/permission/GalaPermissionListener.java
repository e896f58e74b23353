package com.rendario.galabasesdk.permission;

/**
 * SKELETON (issue 6): result 2 is granted.
 */
public interface GalaPermissionListener {
    void onResult(int result);
}
