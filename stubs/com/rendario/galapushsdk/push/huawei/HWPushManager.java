package com.rendario.galapushsdk.push.huawei;

import android.content.Context;
import android.content.Intent;

import com.rendario.galapushsdk.push.base.Payload;
import com.rendario.galapushsdk.push.base.PushManager;

/**
 * Stand-in for the Huawei push module, which is not in this build: it supports no device.
 */
public class HWPushManager implements PushManager {
    @Override
    public void init(Context context) {
    }

    @Override
    public boolean isSupport(Context context) {
        return false;
    }

    @Override
    public Payload parsePushOpenIntent(Intent intent) {
        return null;
    }
}
