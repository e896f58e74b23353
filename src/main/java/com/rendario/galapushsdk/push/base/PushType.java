/*
 * Declaration order sets probe priority, and the names form config keys and sdkType.
 */
package com.rendario.galapushsdk.push.base;

/**
 * 推送SDK类型
 */
public enum PushType {
    google,
    huawei,
    xiaomi,
    oppo,
    vivo,
}
