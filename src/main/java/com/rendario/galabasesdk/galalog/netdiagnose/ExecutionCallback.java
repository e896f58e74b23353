package com.rendario.galabasesdk.galalog.netdiagnose;

/**
 * Receives a diagnosis step's output as it comes.
 */
public interface ExecutionCallback<T> {
    void onUpdate(T result);
}
