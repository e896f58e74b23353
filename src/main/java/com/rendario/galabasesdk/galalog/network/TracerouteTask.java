package com.rendario.galabasesdk.galalog.network;

import com.rendario.galabasesdk.galalog.netdiagnose.GalaNetMtrTraceRoute;
import com.rendario.galabasesdk.galalog.netdiagnose.TraceRouteTask;

/**
 * The network test's traceroute to its host, run by the net diagnosis' TraceRouteTask. The TCP
 * and the UDP client may both run it on failure: the first call traces, a second one waits for
 * it and keeps its output.
 */
public class TracerouteTask implements Runnable {
    private final String host;
    /**
     * Null until the trace has run.
     */
    private String output;

    public TracerouteTask(String host) {
        this.host = host;
    }

    @Override
    public synchronized void run() {
        if (output != null) {
            return;
        }
        GalaNetMtrTraceRoute.Options options = new GalaNetMtrTraceRoute.Options();
        options.pingCount = 1;
        options.timeoutSecondsForPingTask = 1;
        // Runs on the client's thread; TraceRouteTask queues nothing on an executor, so none is given.
        TraceRouteTask task = new TraceRouteTask(host, null, options);
        task.run();
        output = task.getOutput();
    }

    /**
     * The trace's text, or "" when no client needed it.
     */
    public synchronized String getOutput() {
        return output == null ? "" : output;
    }
}
