package com.rendario.galabasesdk.permission;

/**
 * The answer to one permission request: GRANTED (2), DENIED (1: refused, may be asked again) or
 * DENIED_FOREVER (0: refused with "don't ask again", only the app settings can grant it now).
 */
public interface GalaPermissionListener {
    int DENIED_FOREVER = 0;
    int DENIED = 1;
    int GRANTED = 2;

    void onResult(int result);
}
