/*
 * Process-wide singleton that holds the single push backend and forwards work to it. init starts
 * the backend and records the package name. dispatchGetTokenResult turns a token into a JSON event
 * sent to all listeners. handlePushOpenIntent parses a tapped notification into a Payload for the
 * registered listener. setPushManager must run before init and handlePushOpenIntent, since both do
 * nothing while the manager is null.
 */
package com.rendario.galapushsdk.push.base;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.dataProcessing.StringUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONObject;

/**
 * 推送加载帮助类
 */
public class GalaPushHelper {

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile GalaPushHelper instance;
    private PushManager pushManager;
    private OnPayloadParsedListener onPayloadParsedListener;
    private String packageName;

    private GalaPushHelper() {
    }


    public static GalaPushHelper getInstance() {
        if (null == instance) {
            synchronized (GalaPushHelper.class) {
                if (null == instance) {
                    instance = new GalaPushHelper();
                }
            }
        }
        return instance;
    }


    /**
     * 设置对应的推送SDK
     *
     * @param pushManager
     */
    public void setPushManager(PushManager pushManager) {
        this.pushManager = pushManager;
    }


    /**
     * 初始化推送SDK
     *
     * @param context
     */
    public void init(Context context) {
        PushManager pushManager = this.pushManager;
        // The package name is recorded even when there is no backend. Before init runs it is null,
        // and org.json's put with a null value leaves the packageName key out.
        packageName = context.getPackageName();

        if (null != pushManager) {
            pushManager.init(context);
        }
    }


    public void dispatchGetTokenResult(PushType pushType, String token) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sdkType", pushType.name());
            // A null or empty token produces empty strings for both token and md5 instead of being
            // hashed.
            jsonObject.put("token", TextUtils.isEmpty(token) ? "" : token);
            jsonObject.put("md5", TextUtils.isEmpty(token) ? "" : StringUtil.md5Decode32(token, false));
            jsonObject.put("packageName", packageName);
            jsonObject.put("extra", "");

            String pushJsonString = jsonObject.toString();
            GalaLogManager.LogI("[推送]推送参数：" + pushJsonString);
            GalaBaseSdkInteractionHelper.dispatchEventToAll("gala_base_get_push_token_success", pushJsonString);
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
    }


    /**
     * 处理推送消息
     *
     * @param intent
     */
    public void handlePushOpenIntent(Intent intent) {
        // The fields are copied into locals once, so a concurrent setter cannot change them
        // between the null check and the call.
        PushManager pushManager = this.pushManager;
        if (null != pushManager) {
            Payload payload = pushManager.parsePushOpenIntent(intent);

            OnPayloadParsedListener onPayloadParsedListener = this.onPayloadParsedListener;
            // The listener fires only when the backend returns a payload for the intent.
            if (null != payload && null != onPayloadParsedListener) {
                onPayloadParsedListener.onPayloadParsed(payload);
            }
        }
    }


    /**
     * 设置onPayloadParsedListener
     *
     * @param onPayloadParsedListener
     */
    public void setOnPayloadParsedListener(OnPayloadParsedListener onPayloadParsedListener) {
        this.onPayloadParsedListener = onPayloadParsedListener;
    }


    public interface OnPayloadParsedListener {

        void onPayloadParsed(Payload payload);

    }

}
