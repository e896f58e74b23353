/*
 * Runs trace routes to a list of hosts in parallel on a shared pool and reports their combined
 * output once. start submits one coordinating runnable. Holding the class lock, it creates a
 * TraceRouteTask per host and submits each to the same pool, then waits on the futures in host
 * order and appends each task's output. stop takes the same lock, marks the run stopped, and
 * cancels the coordinator, the host futures and the tasks. The running flag allows one run at a
 * time on the singleton, and a stopped run ends without calling back.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GalaNetMtrTraceRoute {

    private static final String TAG = "NetMtrTraceRoute";

    /**
     * Used as both core and maximum size. Because allowCoreThreadTimeOut is set, idle threads end
     * after 60 ms.
     */
    private static final int THREAD_COUNT = 11;

    private static volatile GalaNetMtrTraceRoute sInstance;

    /**
     * Static but assigned only by the private constructor, which the singleton runs once;
     * getThreadPoolExecutor resizes it in place.
     */
    private static ThreadPoolExecutor sThreadPoolExecutor;

    private volatile Future<?> mainFuture;
    /**
     * Set by the coordinating runnable under the class lock, so stop() cancels it only once it
     * runs. One still queued is left to run: it sees the stop and ends the run itself.
     */
    private volatile boolean mainStarted;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * futures and traceRouteTasks are parallel lists: index i of each belongs to the same host.
     * Both are filled and cancelled under the class lock.
     */
    private final List<Future<?>> futures = new ArrayList<>();
    private final List<TraceRouteTask> traceRouteTasks = new ArrayList<>();

    public static class Options {
        /**
         * A value of 0 or less keeps the current pool size. A positive value is the number of
         * hosts traced at once: the shared static pool is resized to it plus the coordinator's
         * thread, and stays so for later runs.
         */
        public int maxThreadCount;
        public int pingCount;
        public double timeoutSecondsForPingTask;
    }

    public static GalaNetMtrTraceRoute getInstance() {
        if (sInstance == null) {
            synchronized (GalaNetMtrTraceRoute.class) {
                if (sInstance == null) {
                    sInstance = new GalaNetMtrTraceRoute();
                }
            }
        }
        return sInstance;
    }

    private GalaNetMtrTraceRoute() {
        ThreadPoolExecutor executorService = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT, 60, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        executorService.allowCoreThreadTimeOut(true);
        sThreadPoolExecutor = executorService;
    }

    public void start(final List<String> hostList, final Options options, final ExecutionCallback<String> callback) {
        // A start while a run is active is ignored, and its callback is never called.
        if (!running.compareAndSet(false, true)) {
            GalaLogManager.d(TAG, "traceRoute is running, wait...");
            return;
        }
        // Both flags are reset before the coordinator is queued. A stop() arriving before it runs
        // leaves mainStarted false, and the coordinator then exits on seeing stopped.
        stopped.set(false);
        mainStarted = false;
        final ExecutorService executorService = getThreadPoolExecutor(options);
        mainFuture = executorService.submit(new Runnable() {
            @Override
            public void run() {
                long begin = System.currentTimeMillis();
                synchronized (GalaNetMtrTraceRoute.class) {
                    mainStarted = true;
                    if (stopped.get()) {
                        running.set(false);
                        return;
                    }
                    // Cleared here instead of at the end of a run, so stop() can still reach the
                    // previous run's futures and tasks until a new run replaces them.
                    traceRouteTasks.clear();
                    futures.clear();
                    for (final String host : hostList) {
                        final TraceRouteTask traceRouteTask = new TraceRouteTask(host, executorService, options);
                        traceRouteTasks.add(traceRouteTask);
                        final Future<?> future = executorService.submit(traceRouteTask);
                        futures.add(future);
                    }
                }
                final StringBuilder result = new StringBuilder();
                // Waiting in host order means a slow first host delays reading later outputs but
                // not their execution. A failed or cancelled task is logged and its output
                // skipped. After each host, a stop ends the run with no callback.
                for (int i = 0, size = futures.size(); i < size; i++) {
                    final Future<?> future = futures.get(i);
                    final TraceRouteTask traceRouteTask = traceRouteTasks.get(i);
                    try {
                        future.get();
                        result.append(traceRouteTask.getOutput()).append('\n');
                    } catch (Exception e) {
                        GalaLogManager.e(e);
                    }
                    if (stopped.get()) {
                        running.set(false);
                        return;
                    }
                }
                running.set(false);
                // Elapsed time is in whole seconds by integer division, e.g. 2500 ms gives "2s".
                result.insert(0, "耗时：" + (System.currentTimeMillis() - begin) / 1000L + "s\n");

                String results = result.toString();
                GalaLogManager.d(TAG,"结果：" + results);
                if (callback != null)
                {
                    // Checked again because a stop after the last host still suppresses the
                    // callback.
                    if (!stopped.get()) {
                        callback.onUpdate(results);
                    }
                }
            }
        });
    }

    public void stop() {
        GalaLogManager.e(TAG, "stop traceRoute");
        synchronized (GalaNetMtrTraceRoute.class) {
            stopped.set(true);
            Future<?> mainFuture = this.mainFuture;
            if (mainStarted && mainFuture != null && !mainFuture.isCancelled()) {
                // Cancelling with true interrupts the coordinator while it waits in future.get.
                mainFuture.cancel(true);
            }
            for (final Future<?> future : futures) {
                if (!future.isCancelled()) {
                    future.cancel(true);
                }
            }
            for (final TraceRouteTask task : traceRouteTasks) {
                task.stop();
            }
        }
    }

    private ThreadPoolExecutor getThreadPoolExecutor(Options options) {
        final ThreadPoolExecutor executor = sThreadPoolExecutor;
        if (options.maxThreadCount > 0) {
            try {
                // Example: maxThreadCount 4 gives 5. Shrinking from 11 sets core to 5 first and
                // then the maximum to 5, so core never exceeds the maximum at any step.
                int size = options.maxThreadCount + 1;
                // The core size may not exceed the maximum, so a larger pool raises the maximum first.
                if (size > executor.getMaximumPoolSize()) {
                    executor.setMaximumPoolSize(size);
                }
                executor.setCorePoolSize(size);
                executor.setMaximumPoolSize(size);
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
        }
        return executor;
    }

}
