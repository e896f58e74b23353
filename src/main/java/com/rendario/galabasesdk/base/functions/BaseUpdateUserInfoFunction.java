/*
 * Parses the game's JSON, keeps the role id in the static roleId and hands role id, zone id and
 * zone name to a new NewLogManager.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.logmanageradapter.NewLogManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.sdkbase.BaseUpdateUserInfoFunction.UserInfoParamKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * gala_base_update_user_info: keeps the role id (read by network_test) and gives user and server
 * to the log system.
 */
public class BaseUpdateUserInfoFunction implements GalaSdkIFunction {
    /**
     * Shared across the whole process: "" until a call parses, then overwritten on each successful
     * parse.
     */
    public static String roleId = "";

    @Override
    public Object call(String data, Activity activity) {
        try {
            JSONObject json = new JSONObject(data);
            // optString yields "" for an absent key, so a call without a role id clears roleId.
            roleId = json.optString(UserInfoParamKey.PARAMS_ROLEID);
            new NewLogManager().updateUserInfo(activity, roleId,
                    json.optString(UserInfoParamKey.PARAMS_ZONEID), json.optString(UserInfoParamKey.PARAMS_ZONENAME));
        } catch (JSONException e) {
            // Invalid JSON leaves roleId unchanged and is only logged, and the call still returns
            // "".
            GalaLogManager.logE(e);
        }
        return "";
    }
}
