package com.rendario.galabasesdk.base.util;

import android.webkit.WebView;

/**
 * SKELETON (issue 6).
 */
public class WebViewUtils {
    public static void dispatchEventToWeb(WebView webView, String event, String data) {
    }
}
