package com.rendario.galabasesdk.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

/**
 * Asks the activity for runtime permissions; the activity's result comes back through the
 * lifecycle (BaseSdkLifecycleObserver) to onRequestPermissionsResult, which answers the listener
 * of that request.
 */
public class GalaPermissionManager {
    private static final GalaPermissionManager instance = new GalaPermissionManager();
    private final SparseArray<GalaPermissionListener> pending = new SparseArray<>();
    private int nextRequestCode = 0x4750;

    public static GalaPermissionManager getInstance() {
        return instance;
    }

    /**
     * A permission already held answers GRANTED at once; otherwise the activity asks the user.
     */
    public void requestPermission(Activity activity, String permission, GalaPermissionListener listener) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onResult(GalaPermissionListener.GRANTED);
            return;
        }
        int requestCode = nextRequestCode++;
        pending.put(requestCode, listener);
        activity.requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * The activity's answer; request codes this manager did not give are left alone.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        GalaPermissionListener listener = pending.get(requestCode);
        if (listener == null) {
            return;
        }
        pending.remove(requestCode);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listener.onResult(GalaPermissionListener.GRANTED);
        } else if (permissions.length > 0 && !activity.shouldShowRequestPermissionRationale(permissions[0])) {
            listener.onResult(GalaPermissionListener.DENIED_FOREVER);
        } else {
            listener.onResult(GalaPermissionListener.DENIED);
        }
    }
}
