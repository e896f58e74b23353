package com.rendario.galabasesdk.utils.deviceInfo;

import android.app.Activity;

import com.rendario.galabasesdk.base.ui.webCommunity.WebviewActivity;

public class AbScreenUtil {
    /**
     * Lays the window out into the display cutout, full screen; the SDK's one implementation is
     * WebviewActivity's.
     */
    public static void adaptNotchScreen(Activity activity, boolean hideNav) {
        WebviewActivity.adaptNotchScreen(activity, hideNav);
    }
}
