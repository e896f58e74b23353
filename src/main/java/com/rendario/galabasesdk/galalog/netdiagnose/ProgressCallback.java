package com.rendario.galabasesdk.galalog.netdiagnose;

/**
 * Told when a diagnosis step starts and ends; code 0 is success.
 */
public interface ProgressCallback {
    void onStepStart(String step);

    void onStepEnd(String step, int code, String message);
}
