package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;

/**
 * SKELETON (issue 6): gala_base_sdk_share.
 */
public class ShareFunction implements GalaSdkIFunction {
    @Override
    public Object call(String data, Activity activity) {
        return "";
    }
}
