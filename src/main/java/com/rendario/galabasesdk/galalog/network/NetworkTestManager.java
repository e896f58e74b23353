/*
 * Runs a TCP test and a UDP test against one host in the background and hands back one combined
 * text log through a callback. check submits a single task that builds both clients around a
 * shared two-count latch and one TracerouteTask, then waits until both have counted down. The
 * result is the TCP report, then the UDP report, then any non-empty traceroute output. A failing
 * client runs the traceroute before counting down, so that output is complete by the time the
 * latch opens.
 */
package com.rendario.galabasesdk.galalog.network;

import android.text.TextUtils;

import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NetworkTestManager {

    private static final String TAG = "网络测试";

    /**
     * This pool is shared by the outer check task, both clients and their receiver tasks. The
     * outer task blocks while the others run, and a cached pool allows that by adding threads on
     * demand, so one check can occupy up to five threads.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool();

    /***
     * 检测主题流程：
     * 1. 创建计数为2的CountDownLatch
     * 2. 创建Traceroute任务（TCP或UDP失败时执行）
     * 3. 启动TCP和UDP的单测
     * 4. 等待两项测试结束
     * 5. 拼接测试结果和Traceroute输出
     * 6. 回调日志字符串
     */
    public static void check(final Params params, final NetworkTestCallback networkTestCallback) {
        EXECUTOR_SERVICE.execute(new Runnable() {
            @Override
            public void run() {
                CountDownLatch countDownLatch = new CountDownLatch(2);
                TracerouteTask tracerouteTask = new TracerouteTask(params.host);
                Future<String> tcpFuture = new TcpTestClient(EXECUTOR_SERVICE, tracerouteTask, countDownLatch, params).start();
                Future<String> udpFuture = new UdpTestClient(EXECUTOR_SERVICE, tracerouteTask, countDownLatch, params).start();
                try {
                    // If this wait is interrupted, the code still goes on to the Future.get calls
                    // below, and those wait for each client's report themselves.
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    GalaLogManager.e(e);
                }
                try {
                    StringBuilder builder = new StringBuilder();
                    String tcpResult = tcpFuture.get();
                    String udpResult = udpFuture.get();
                    builder.append(tcpResult).append(udpResult);
                    String traceRouteResult = tracerouteTask.getOutput();
                    if (!TextUtils.isEmpty(traceRouteResult)) {
                        builder.append(traceRouteResult);
                    }
                    String result = builder.toString();
                    GalaLogManager.i(TAG, result);
                    // The callback runs on a pool thread, not on the caller's thread; if any step
                    // above throws, it receives an empty string instead.
                    networkTestCallback.onResult(result);
                } catch (Exception e) {
                    GalaLogManager.e(e);
                    networkTestCallback.onResult("");
                    LogManager.platform().error("网络测试异常：" + GalaLogManager.getThrowableStackTrace(e), "网络测试打点");
                }
            }
        });
    }

    public static class Params {
        public String host;
        public int tcpPort;
        public int udpPort;
        public String userId;
        public String devId;
    }

    public interface NetworkTestCallback {
        void onResult(String result);
    }
}
