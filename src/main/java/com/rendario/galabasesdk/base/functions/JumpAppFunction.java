package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

/**
 * Opens pages outside the app.
 */
public class JumpAppFunction {
    /**
     * Opens the url in the browser (ACTION_VIEW); a failure is only logged.
     */
    public static void JumpByBrowser(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
    }
}
