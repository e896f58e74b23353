package com.rendario.galapushsdk.push.base;

import android.content.Context;
import android.content.Intent;

/**
 * 推送管理基类
 */
public interface PushManager {


    /**
     * 初始化
     *
     * @param context
     */
    void init(Context context);


    /**
     * 是否支持该推送
     *
     * @param context
     * @return
     */
    boolean isSupport(Context context);


    /**
     * 解析推送消息
     *
     * @param intent
     * @return
     */
    Payload parsePushOpenIntent(Intent intent);

}
