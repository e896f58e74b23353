package com.rendario.galapushsdk;

import android.content.Context;

import com.rendario.galapushsdk.push.core.GalaPushManager;

/**
 * The older push entry; GalaPushManager does the work.
 */
public class GalaPushUtil {
    private static final GalaPushUtil instance = new GalaPushUtil();

    public static GalaPushUtil getInstance() {
        return instance;
    }

    public void init(Context context) {
        GalaPushManager.init(context);
    }
}
