package com.rendario.galabasesdk.galalog.ta;

import android.content.Context;

import org.json.JSONObject;

/**
 * SKELETON (issue 4).
 */
public class TAManager {
    private static final TAManager instance = new TAManager();

    public static TAManager getInstance() {
        return instance;
    }

    public void init(Context context, int gameId, String serverUrl) {
    }

    public void log(String eventJson) {
    }

    public void log(JSONObject event) {
    }
}
