/*
 * Serves as the game's single entry into the SDK: one eagerly built instance maps five fixed names
 * to function objects, filled once in the constructor. callFunction logs each call and looks the
 * name up. A found function runs with the main activity from GalaContext, and any other name goes
 * to the custom listener, so a registered name always takes precedence over the listener. Every
 * result is turned into text, with null becoming "".
 */
package com.rendario.galabasesdk.base;

import android.app.Activity;

import com.rendario.galabasesdk.base.functions.BaseUpdateUserInfoFunction;
import com.rendario.galabasesdk.base.functions.GetMediaFilesFunction;
import com.rendario.galabasesdk.base.functions.PushFunction;
import com.rendario.galabasesdk.base.functions.ShareFunction;
import com.rendario.galabasesdk.base.functions.VibrationFunction;
import com.rendario.galabasesdk.base.interfaces.CustomFunctionListener;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's entry into the SDK: a registered name runs its function, any other name goes to the
 * custom function listener.
 */
public class GalaBaseSdkManager {
    private static final GalaBaseSdkManager instance = new GalaBaseSdkManager();

    /**
     * Entries are only put in the constructor, so lookups always read this fixed set of five
     * names.
     */
    private final Map<String, GalaSdkIFunction> functions = new HashMap<>();
    /**
     * Null until the game sets a listener, and each later set replaces it.
     */
    private CustomFunctionListener customFunctionListener;

    private GalaBaseSdkManager() {
        functions.put("gala_base_sdk_share", new ShareFunction());
        functions.put("gala_base_vibrate", new VibrationFunction());
        functions.put("gala_base_init_push", new PushFunction());
        functions.put("gala_base_get_media_files", new GetMediaFilesFunction());
        functions.put("gala_base_update_user_info", new BaseUpdateUserInfoFunction());
    }

    public static GalaBaseSdkManager getGalaBaseSdkManagerInstance() {
        return instance;
    }

    public void setCustomFunctionListener(CustomFunctionListener customFunctionListener) {
        this.customFunctionListener = customFunctionListener;
    }

    /**
     * The function registered under that name, or null.
     */
    public GalaSdkIFunction getGalaBaseSdkFunction(String functionName) {
        return functions.get(functionName);
    }

    /**
     * Called by the game. The result is returned as text; "" when nothing answers.
     */
    public String callFunction(String functionName, String data) {
        GalaLogManager.LogI("callFunction: " + functionName + ", data: " + data);
        GalaSdkIFunction function = getGalaBaseSdkFunction(functionName);
        Object result;
        if (function != null) {
            // The activity is whatever BaseUnityGameActivity.onCreate last stored. Before that,
            // the function receives null.
            result = function.call(data, (Activity) GalaContext.mainActivityContext);
        } else if (customFunctionListener != null) {
            result = customFunctionListener.onEvent(functionName, data);
        } else {
            GalaLogManager.LogW("no function for " + functionName);
            result = null;
        }
        // Example: a function returning Integer 3 gives "3", and an unknown name with no listener
        // gives "".
        return result == null ? "" : String.valueOf(result);
    }
}
