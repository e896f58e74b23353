package com.rendario.galabasesdk.utils.baseInterface;

import android.app.Activity;

/**
 * A payment channel the game pays through; jsonData describes the order.
 */
public interface IGalaSDKManagerWithPay {
    void sdkPay(Activity activity, String jsonData);
}
