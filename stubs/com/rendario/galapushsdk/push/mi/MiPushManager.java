package com.rendario.galapushsdk.push.mi;

import android.content.Context;
import android.content.Intent;

import com.rendario.galapushsdk.push.base.Payload;
import com.rendario.galapushsdk.push.base.PushManager;

/**
 * Stand-in for the Xiaomi push module, which is not in this build: it supports no device.
 */
public class MiPushManager implements PushManager {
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
