/*
 * Holds device identifiers set elsewhere and a latch that token requests wait on before reading
 * them. The getters validate the stored values on each read and return empty strings for malformed
 * ones; awaitReady blocks at most three seconds, and only on Android P or later with waiting
 * enabled.
 */
package com.netease.mobsec.deviceid;

import android.os.Build;
import android.text.TextUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ServiceState {

    /**
     * Two countDown calls release waiters early; otherwise awaitReady waits out its timeout.
     */
    public static final CountDownLatch readyLatch = new CountDownLatch(2);
    public static volatile String uuid = null;
    public static volatile String serial = null;

    public static final boolean isPieOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    public static volatile boolean awaitEnabled = false;
    public static volatile boolean started = false;

    /**
     * 线程安全的获取uuid，格式不符时返回空串
     * @return uuid
     */
    public static String getUuid() {
        final String value = uuid;
        // The value must be exactly 36 characters and match the decoded pattern, or callers get
        // "".
        if (TextUtils.isEmpty(value) || value.length() != 36 || !value.matches(DeviceIdentifiers.decodeString(new char[] {}, ""))) {
            return "";
        }
        return value;
    }

    /**
     * 线程安全的获取序列号，不符合要求时返回空串
     * @return 序列号
     */
    public static String getSerial() {
        final String value = serial;
        if (TextUtils.isEmpty(value) || value.length() < 16 || value.startsWith(DeviceIdentifiers.decodeString(new char[] {}, ""))) {
            return "";
        }
        return value;
    }

    public static void awaitReady() {
        if (!isPieOrLater) {
            return;
        }

        if (!awaitEnabled) {
            return;
        }

        try {
            CountDownLatch latch = readyLatch;
            if (latch != null) {
                // The boolean from await is ignored, so a timeout and readiness look the same to
                // callers.
                latch.await(3, TimeUnit.SECONDS);
            }
        } catch (InterruptedException ignore) {
        }
    }
}
