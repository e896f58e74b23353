package com.rendario.galabasesdk.galalog.netdiagnose;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traces the route to one host hop by hop: for TTL 1, 2, … it sends pingCount system pings limited
 * to that TTL and notes which address answered and how fast, until the host itself answers, ping
 * cannot run (e.g. the host does not resolve), the task is stopped, or MAX_HOPS is reached.
 * <p>
 * The pings of a hop run one after another on the calling thread. The executor handed in is not
 * used: this task already holds one of that bounded pool's threads, and waiting here for tasks
 * queued on the same pool could stall every trace.
 */
public class TraceRouteTask implements Runnable {

    private static final int MAX_HOPS = 30;

    /**
     * An echo reply from the target, e.g. "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.047 ms".
     */
    private static final Pattern PATTERN_REPLY = Pattern.compile("bytes from ([^\\s:]+).*time=([0-9.]+) ms");
    /**
     * An answer from a hop on the way, e.g. "From 10.0.0.1 icmp_seq=1 Time to live exceeded".
     */
    private static final Pattern PATTERN_FROM = Pattern.compile("(?m)^From ([^\\s:]+)");
    /**
     * The first line ping prints once it sends; without it ping failed before sending.
     */
    private static final Pattern PATTERN_STARTED = Pattern.compile("(?m)^PING ");

    private final String host;
    private final int pingCount;
    private final String timeoutSeconds;
    private final StringBuffer output = new StringBuffer();
    private final AtomicReference<Process> process = new AtomicReference<>();
    private volatile boolean stopped;

    public TraceRouteTask(String host, ExecutorService executorService, GalaNetMtrTraceRoute.Options options) {
        this.host = host;
        // At least one ping per hop, and a 1 s wait per ping unless the options give another.
        this.pingCount = Math.max(1, options.pingCount);
        double timeout = options.timeoutSecondsForPingTask > 0 ? options.timeoutSecondsForPingTask : 1;
        // Whole seconds are written without a fraction, which older pings require.
        this.timeoutSeconds = timeout == Math.rint(timeout) ? String.valueOf((long) timeout) : String.valueOf(timeout);
    }

    @Override
    public void run() {
        output.append("traceroute to ").append(host).append(", ").append(MAX_HOPS).append(" hops max\n");
        for (int ttl = 1; ttl <= MAX_HOPS && !isStopped(); ttl++) {
            String address = null;
            boolean reached = false;
            StringBuilder times = new StringBuilder();
            for (int i = 0; i < pingCount && !isStopped(); i++) {
                long begin = System.currentTimeMillis();
                String result = Utils.exec(Arrays.asList("ping", "-n", "-c", "1", "-t", String.valueOf(ttl),
                        "-W", timeoutSeconds, host), process);
                long elapsed = System.currentTimeMillis() - begin;
                if (!PATTERN_STARTED.matcher(result).find()) {
                    // Nothing was sent: the host is unknown or ping failed; its message ends the trace.
                    if (!isStopped()) {
                        output.append(result.trim()).append('\n');
                    }
                    return;
                }
                Matcher reply = PATTERN_REPLY.matcher(result);
                Matcher from = PATTERN_FROM.matcher(result);
                if (reply.find()) {
                    reached = true;
                    address = reply.group(1);
                    times.append(' ').append(reply.group(2)).append("ms");
                } else if (from.find()) {
                    // A hop's "time to live exceeded" carries no time: the whole ping run is timed.
                    address = from.group(1);
                    times.append(' ').append(elapsed).append("ms");
                } else {
                    times.append(" *");
                }
            }
            output.append(ttl).append("  ").append(address == null ? "*" : address).append(times).append('\n');
            if (reached) {
                return;
            }
        }
    }

    private boolean isStopped() {
        return stopped || Thread.currentThread().isInterrupted();
    }

    public String getOutput() {
        return output.toString();
    }

    /**
     * Ends the trace: the running ping is killed and no further hop is tried.
     */
    public void stop() {
        stopped = true;
        Process running = process.get();
        if (running != null) {
            running.destroy();
        }
    }
}
