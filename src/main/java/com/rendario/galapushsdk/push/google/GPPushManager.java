/*
 * Connects Firebase Cloud Messaging to the push layer: it reports itself supported for any
 * context, fetches the registration token asynchronously and forwards it through GalaPushHelper
 * tagged PushType.google, and turns a notification-open intent into a Payload.
 */
package com.rendario.galapushsdk.push.google;

import android.content.Context;
import android.content.Intent;

import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galapushsdk.push.base.GalaPushHelper;
import com.rendario.galapushsdk.push.base.Payload;
import com.rendario.galapushsdk.push.base.PushManager;
import com.rendario.galapushsdk.push.base.PushType;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Google 推送进行初始化获取Token的类
 */
public class GPPushManager implements PushManager {

    @Override
    public boolean isSupport(Context context) {
        return true;
    }

    @Override
    public void init(Context context) {
        // The token arrives later on the listener, so init returns at once and callers learn the
        // outcome only through dispatchGetTokenResult.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            GalaLogManager.LogD("[推送][谷歌]getToken failed: " + task.getException());
                            // A failed fetch is still dispatched, with an empty token, so whoever
                            // waits on the result gets an answer either way.
                            GalaPushHelper.getInstance().dispatchGetTokenResult(PushType.google, "");
                            return;
                        }
                        String token = task.getResult();
                        GalaPushHelper.getInstance().dispatchGetTokenResult(PushType.google, token);
                    }
                });
    }

    @Override
    public Payload parsePushOpenIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        Payload payload = new Payload();
        // getStringExtra yields null when the extra is absent, so a Payload holding a null receipt
        // string is still returned.
        payload.setOpsReceiptProperties(intent.getStringExtra("ops_receipt_properties"));
        return payload;
    }
}
