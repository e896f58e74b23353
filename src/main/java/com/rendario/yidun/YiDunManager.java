/*
 * Wraps NTESCSDevice for the app. init reads the appId from SDK properties on a private
 * single-thread executor, initializes with a 2-second timeout, a 30-minute cache and an overseas
 * flag from the region check, and then fetches a first token. The last good token is kept in
 * yidunToken; getToken returns it and calls refreshToken while it is empty, so that call may still
 * return the old value.
 */
package com.rendario.yidun;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.rendario.galabasesdk.utils.appinfo.ApplicationInfoUtil;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.netease.mobsec.deviceid.NTESCSConfig;
import com.netease.mobsec.deviceid.NTESCSDevice;
import com.netease.mobsec.xs.network.Result;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 网易易盾服务管理类
 */
public class YiDunManager {
    private static YiDunManager instanse;
    private volatile String yidunToken = "";
    private volatile boolean isInitSuc;

    private YiDunManager() {
    }

    public static YiDunManager getInstance() {
        if (instanse == null) {
            instanse = new YiDunManager();
        }
        return instanse;
    }

    //线程池
    private final Executor executor = Executors.newSingleThreadExecutor();

    public void init(Context appContext) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A missing property or the literal "unknow" ends initialization with only a log
                // entry.
                String yiDunAppId = FileUtil.readSDKPropertyInfo(appContext.getApplicationContext(), "gala_base_yidun_appid");
                if (TextUtils.isEmpty(yiDunAppId) || yiDunAppId.equals("unknow")) {
                    GalaLogManager.LogE("");
                    return;
                }
                // A successful earlier init skips reinitialization; a failed one lets a later init
                // call retry.
                if (!isInitSuc) {
                    NTESCSConfig config = new NTESCSConfig();
                    config.setTimeout(2000);
                    config.setCacheTime(30);
                    config.setOverseas(!ApplicationInfoUtil.isChina());
                    // Uses the deprecated boolean init, so the specific failure code from initV2
                    // is lost here.
                    isInitSuc = NTESCSDevice.get().init(appContext.getApplicationContext(), yiDunAppId,   "", config);
                    refreshToken();
                }
            }
        });
    }

    public void refreshToken() {
        if (!isInitSuc) {
            GalaLogManager.LogE("易盾未初始化成功不可获取token");
            return;
        }
        try {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    Result token = NTESCSDevice.get().getToken();
                    // Codes 200 and 201 are both accepted; any other code only logs and keeps the
                    // previous token.
                    if (token.getCode() == 200 || token.getCode() == 201) {
                        yidunToken = token.getToken();
                    } else {
                        GalaLogManager.LogE("" + token.getCode());
                    }
                }
            };
            // On the main thread the task is queued, because NTESCSDevice.getToken returns 1006
            // there; on other threads it runs inline and blocks the caller.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                this.executor.execute(task);
            } else {
                task.run();
            }
        } catch (Exception e) {
            GalaLogManager.e("", "", e);
        }
    }

    public String getToken() {
        // When refreshToken queues the task, this call returns the current value before the
        // refresh completes.
        if (TextUtils.isEmpty(yidunToken)) {
            refreshToken();
        }
        return yidunToken;
    }
}
