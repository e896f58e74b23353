package com.rendario.galabasesdk.base.util;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Talks to the page shown in a WebView.
 */
public class WebViewUtils {
    /**
     * The page's function that receives SDK events: onGalaSdkEvent(event, data), both strings.
     */
    public static final String WEB_EVENT_FUNCTION = "onGalaSdkEvent";

    /**
     * Calls the page's onGalaSdkEvent(event, data) if the page defines it; on the UI thread.
     */
    public static void dispatchEventToWeb(WebView webView, String event, String data) {
        if (webView == null) {
            return;
        }
        String script = "if (typeof " + WEB_EVENT_FUNCTION + " === 'function') " + WEB_EVENT_FUNCTION + "("
                + JSONObject.quote(event) + ", " + JSONObject.quote(data) + ");";
        webView.evaluateJavascript(script, null);
    }
}
