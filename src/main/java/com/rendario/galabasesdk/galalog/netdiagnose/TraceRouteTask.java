package com.rendario.galabasesdk.galalog.netdiagnose;

import java.util.concurrent.ExecutorService;

/**
 * SKELETON (issue 5).
 */
public class TraceRouteTask implements Runnable {
    public TraceRouteTask(String host, ExecutorService executorService, GalaNetMtrTraceRoute.Options options) {
    }

    @Override
    public void run() {
    }

    public String getOutput() {
        return "";
    }

    public void stop() {
    }
}
