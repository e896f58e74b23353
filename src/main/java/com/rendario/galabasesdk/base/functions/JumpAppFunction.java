package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

/**
 * SKELETON (issue 6).
 */
public class JumpAppFunction {
    public static void JumpByBrowser(Activity activity, String url) {
    }
}
