package com.rendario.galabasesdk.utils.baseInterface;

import android.content.Context;

/**
 * A tracking (analytics) service the game reports its events to; each data is the event's JSON.
 */
public interface IGalaTraceSDKManager {
    void sdkInit(Context activity, String appId, String appKey);

    void onRegister(String data);

    void onLogin(String data);

    void onSetLevel(String data);

    void onReward(String data);

    void onPay(String data);

    void onShare(String data);

    void onStartPay(String data);

    void onPurchase(String data);

    void onUse(String data);

    void onMissionBegin(String data);

    void onMissionCompleted(String data);

    void onMissionFail(String data);

    void onEvent(String data);
}
