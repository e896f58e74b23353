/*
 * Chooses one push backend from the config and device support, registers it with GalaPushHelper,
 * then starts it. prepare runs the selection only once per process. init calls prepare if needed
 * and then GalaPushHelper.init, so calling init alone is enough. createPushManager walks PushType
 * in declaration order and returns the first backend that is switched on, passes its class check
 * and reports isSupport.
 */
package com.rendario.galapushsdk.push.core;

import android.content.Context;

import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.dataProcessing.PropertiesHelper;
import com.rendario.galabasesdk.utils.dataProcessing.PropertiesReader;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galapushsdk.push.base.GalaPushHelper;
import com.rendario.galapushsdk.push.base.PushManager;
import com.rendario.galapushsdk.push.base.PushType;
import com.rendario.galapushsdk.push.google.GPPushManager;
import com.rendario.galapushsdk.push.huawei.HWPushManager;
import com.rendario.galapushsdk.push.mi.MiPushManager;
import com.rendario.galapushsdk.push.oppo.OppoPushManager;
import com.rendario.galapushsdk.push.vivo.VivoPushManager;

public class GalaPushManager {


    /**
     * Set after the first prepare even when no backend was found, so later calls never reread the
     * config or retry the selection.
     */
    private static volatile boolean prepareCalled = false;

    /**
     * Synchronized on the class together with init, so two threads cannot both run the selection.
     */
    public static synchronized void prepare(Context context) {
        if (!prepareCalled) {
            PushManager pushManager = createPushManager(context);

            if (null == pushManager) {
                GalaLogManager.LogW("[推送]当前设备不支持推送");
            } else {
                GalaPushHelper.getInstance().setPushManager(pushManager);
            }

            prepareCalled = true;
        }
    }


    public static synchronized void init(Context context) {
        if (!prepareCalled) {
            prepare(context);
        }

        GalaPushHelper.getInstance().init(context);
    }


    private static PushManager createPushManager(Context context) {
        PropertiesReader propertiesReader = PropertiesHelper.getSdkConfig(context);
        PushType[] pushTypes = PushType.values();

        for (PushType pushType : pushTypes) {
            PushManager pushManager = null;
            // The key is built from the enum name, e.g. huawei gives
            // "gala_base_push_huawei_switch".
            String key = "gala_base_push_" + pushType + "_switch";
            boolean pushSwitch = propertiesReader.getBoolean(key);
            GalaLogManager.LogI(pushType + ": " + pushSwitch);
            // Disabled types are skipped before any class check or instantiation.
            if (!pushSwitch) {
                continue;
            }

            switch (pushType) {
                case google:
                    // The concrete backend is constructed only when this class check passes.
                    if (ClassUtil.checkIfExistsClass("com.rendario.galapushsdk.push.google.GPPushManager")) {
                        pushManager = new GPPushManager();
                    }
                    break;
                case huawei:
                    if (ClassUtil.checkIfExistsClass("com.rendario.galapushsdk.push.huawei.HWPushManager")) {
                        pushManager = new HWPushManager();
                    }
                    break;
                case xiaomi:
                    if (ClassUtil.checkIfExistsClass("com.rendario.galapushsdk.push.mi.MiPushManager")) {
                        pushManager = new MiPushManager();
                    }
                    break;
                case oppo:
                    if (ClassUtil.checkIfExistsClass("com.rendario.galapushsdk.push.oppo.OppoPushManager")) {
                        pushManager = new OppoPushManager();
                    }
                    break;
                case vivo:
                    if (ClassUtil.checkIfExistsClass("com.rendario.galapushsdk.push.vivo.VivoPushManager")) {
                        pushManager = new VivoPushManager();
                    }
                    break;
                default:
                    break;
            }

            // A backend that is enabled but unsupported on this device is dropped and the loop
            // moves to the next type. With google and huawei both on and supported, google wins.
            if (null != pushManager && pushManager.isSupport(context)) {
                return pushManager;
            }
        }

        // null means no backend, so prepare logs a warning and GalaPushHelper keeps none.
        return null;
    }

}
