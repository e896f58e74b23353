package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;

/**
 * SKELETON (issue 6): gala_base_update_user_info.
 */
public class BaseUpdateUserInfoFunction implements GalaSdkIFunction {
    public static String roleId = "";

    @Override
    public Object call(String data, Activity activity) {
        return "";
    }
}
