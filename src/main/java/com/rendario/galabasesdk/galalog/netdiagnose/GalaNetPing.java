/*
 * Pings a list of hosts in parallel and reports loss and round-trip statistics as a JSON array.
 * start submits a coordinating runnable to a shared pool. Under the class lock, it submits one
 * PingTask per host, then waits on each future in host order and turns each raw output into an
 * object with getPingDetails. stop marks the run stopped under the same lock and cancels the
 * coordinator and the host futures. A run stopped midway still reports the hosts collected so far,
 * and one stopped before its coordinator starts reports "[]".
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalaNetPing {

    private static final String TAG = "GalaNetPing";

    /**
     * Core and maximum are both this value and are never resized. While the coordinator holds one
     * thread waiting, at most four pings run at once and the rest wait in the unbounded queue.
     */
    private static final int THREAD_COUNT = 5;

    private static volatile GalaNetPing sInstance;

    private static ExecutorService sExecutorService;

    /**
     * Matches the summary line of ping output, e.g. "4 packets transmitted, 3 received, 25% packet
     * loss"; group 3 is the loss percentage, here "25".
     */
    private final Pattern patternPacketsStats = Pattern.compile("(\\d+) packets transmitted, (\\d+) received, (\\d+)% packet loss");
    /**
     * Matches e.g. "rtt min/avg/max/mdev = 10.1/12.5/15.0/1.8 ms"; groups 1 to 4 are min, avg, max
     * and mdev, kept as text.
     */
    private final Pattern patternRttStats = Pattern.compile("rtt min/avg/max/mdev = ([0-9.]+)/([0-9.]+)/([0-9.]+)/([0-9.]+) ms");

    private volatile Future<?> mainFuture;
    /**
     * Set by the coordinating runnable under the class lock, so stop() cancels it only once it
     * runs. One still queued is left to run: it sees the stop and ends the run itself.
     */
    private volatile boolean mainStarted;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Filled under the class lock in hostList order, so index i belongs to hostList.get(i).
     */
    private final List<Future<String>> futures = new ArrayList<>();

    public static GalaNetPing getInstance() {
        if (sInstance == null) {
            synchronized (GalaNetPing.class) {
                if (sInstance == null) {
                    sInstance = new GalaNetPing();
                }
            }
        }
        return sInstance;
    }

    private GalaNetPing() {
        ThreadPoolExecutor executorService = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT, 60, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        executorService.allowCoreThreadTimeOut(true);
        sExecutorService = executorService;
    }

    public void start(final List<String> hostList, final ExecutionCallback<String> callback) {
        // A start while a run is active is ignored, and its callback is never called.
        if (!running.compareAndSet(false, true)) {
            GalaLogManager.d(TAG, "ping is running, wait...");
            return;
        }
        stopped.set(false);
        // Reset before queuing, so a stop() that arrives before the coordinator runs does not
        // cancel it; the coordinator then sees stopped and reports "[]".
        mainStarted = false;
        final ExecutorService executorService = sExecutorService;
        mainFuture = executorService.submit(new Runnable() {
            @Override
            public void run() {
                long begin = System.currentTimeMillis();
                synchronized (GalaNetPing.class) {
                    mainStarted = true;
                    if (stopped.get()) {
                        running.set(false);
                        if (callback != null)
                            callback.onUpdate("[]");
                        return;
                    }
                    futures.clear();
                    for (final String host : hostList) {
                        final Future<String> future = executorService.submit(new PingTask(host));
                        futures.add(future);
                    }
                }
                final JSONArray pingInfo = new JSONArray();
                // A failed or cancelled ping is logged and that host is left out, so the array can
                // be shorter than the host list. On stop the loop breaks, and the partial array
                // still goes to the callback.
                for (int i = 0, size = hostList.size(); i < size; i++) {
                    try {
                        String host = hostList.get(i);
                        final Future<String> future = futures.get(i);
                        final String pingResult = future.get();
                        pingInfo.put(getPingDetails(host, pingResult));
                    } catch (Exception e) {
                        GalaLogManager.e(e);
                    }
                    if (stopped.get()) {
                        break;
                    }
                }
                running.set(false);
                // Elapsed time here is in milliseconds.
                GalaLogManager.d(TAG,"耗时：" + (System.currentTimeMillis() - begin) + "ms");
                String results = pingInfo.toString();
                GalaLogManager.d(TAG, "结果：" + results);
                if (callback != null)
                    callback.onUpdate(results);
            }
        });
    }

    public void stop() {
        synchronized (GalaNetPing.class) {
            stopped.set(true);
            Future<?> mainFuture = this.mainFuture;
            if (mainStarted && mainFuture != null && !mainFuture.isCancelled()) {
                mainFuture.cancel(true);
            }
            for (final Future<?> future : futures) {
                if (!future.isCancelled()) {
                    future.cancel(true);
                }
            }
        }
    }

    /**
     * Each object holds host, loss, min, max, avg and mdev. Parsed values are strings. When a
     * summary line is absent, loss becomes "100" and the four timings become the number -1, so
     * readers see mixed types for the same key.
     */
    private JSONObject getPingDetails(String host, String pingResult) {
        final JSONObject details = new JSONObject();
        try {
            details.put("host", host);
            final Matcher matcherPacket = patternPacketsStats.matcher(pingResult);
            if (matcherPacket.find()) {
                details.put("loss", matcherPacket.group(3));
            } else {
                details.put("loss", "100");
            }
            final Matcher matcherRtt = patternRttStats.matcher(pingResult);
            if (matcherRtt.find()) {
                String min = matcherRtt.group(1);
                String avg = matcherRtt.group(2);
                String max = matcherRtt.group(3);
                String mdev = matcherRtt.group(4);
                details.put("max", max);
                details.put("min", min);
                details.put("avg", avg);
                details.put("mdev", mdev);
            } else {
                details.put("max", -1);
                details.put("min", -1);
                details.put("avg", -1);
                details.put("mdev", -1);
            }
        } catch (JSONException e) {
            GalaLogManager.e(e);
        }
        return details;
    }

    private static class PingTask implements Callable<String> {
        private final String host;

        public PingTask(String host) {
            this.host = host;
        }

        @Override
        public String call() {
            // Returns the raw text that getPingDetails searches. Statistics are found only if that
            // text contains both summary lines.
            return Utils.fastPing(host, 10);
        }
    }

}
