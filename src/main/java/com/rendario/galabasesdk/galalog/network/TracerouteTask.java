package com.rendario.galabasesdk.galalog.network;

/**
 * SKELETON (issue 5).
 */
public class TracerouteTask implements Runnable {
    public TracerouteTask(String host) {
    }

    @Override
    public void run() {
    }

    public String getOutput() {
        return "";
    }
}
