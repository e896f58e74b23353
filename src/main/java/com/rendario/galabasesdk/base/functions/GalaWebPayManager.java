/*
 * Reads an order signature from the JSON payment data and opens it in the SDK's web view screen;
 * if the JSON is malformed, a payment-failure event goes to the game instead.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.ui.webCommunity.WebviewActivity;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithPay;

import org.json.JSONException;
import org.json.JSONObject;

public class GalaWebPayManager implements IGalaSDKManagerWithPay {
    @Override
    public void sdkPay(Activity mActivity, String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // optString gives an empty string when the key is absent, so the screen still opens
            // without an order signature.
            String orderSign = jsonObject.optString("orderSign");
            WebviewActivity.launch(mActivity,orderSign,false,true,"WebPay",true,true,true,true);
        } catch (JSONException e) {
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_pay_fail");
        }
    }
}
