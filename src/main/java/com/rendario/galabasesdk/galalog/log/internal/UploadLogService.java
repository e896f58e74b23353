/*
 * Uploads locally stored log rows to a server over HTTP. start() runs a single-thread scheduler
 * every 60 seconds that queries pending rows (status 0) and wraps each as a LogRecord with device
 * and config fields. It posts the batch as JSON to the server URL plus "/log" and, when the
 * reply's state is 0 or 5, marks those rows as uploaded (status 1). uploadDirectly sends one
 * record at once and skips texts whose hash already got a response. Timeouts, unreadable replies
 * or markShutdown set the shared shutdown flag, which stops the scheduler on its next tick.
 */
package com.rendario.galabasesdk.galalog.log.internal;

import android.os.Build;

import com.gala.okhttp.net.RequestCreateManager;
import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.galalog.log.db.LogBean;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.network.NetworkUtil;
import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 日志上传服务
 */
public class UploadLogService {

    /**
     * 上传周期，单位：秒
     */
    private static final int UPLOAD_INTERVAL_IN_SECONDS = 60;
    /**
     * 两次请求最小时间间隔，单位：毫秒
     */
    private static final int MIN_UPLOAD_INTERVAL_IN_MILLIS = 50000;

    private final LogContext logContext;
    private final Gson gson = new Gson();
    /**
     * Shared by every timestamp in this class; its zone is set to Asia/Shanghai in the
     * constructor, before initTime is formatted.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
    /**
     * Starts at 1 and rises by one after each batch answered with state 0; it is sent in every
     * record's uploadExtraInfo next to initTime.
     */
    private final AtomicInteger uploadIndex = new AtomicInteger(1);
    /**
     * Holds hashes of logInfo texts that got any response in uploadDirectly; a null text uses hash
     * 0, and nothing in this class ever removes entries.
     */
    private final Set<Integer> messageHashcodeSet = Collections.synchronizedSet(new HashSet<>());
    /**
     * Only ever moved from false to true, so once set it stays set; the scheduled task reads it at
     * the start of each run.
     */
    private final AtomicBoolean shutdown = new AtomicBoolean(false);
    private final OkHttpClient okHttpClient;
    /**
     * Counts batch timeouts with no response in between; any response resets it to 0.
     */
    private final AtomicInteger timeoutCount = new AtomicInteger(0);
    private final String initTime;
    /**
     * Stays -1 until the first batch, so the interval check in batchUpload is skipped for that
     * first request.
     */
    private long lastRequestTimeMillis = -1;

    public UploadLogService(final LogContext logContext) {
        this.logContext = logContext;
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        initTime = dateFormat.format(new Date());
        // Read and connect timeouts of 16 seconds decide when onFailure gets a
        // SocketTimeoutException, which drives the shutdown logic; every request goes through the
        // gzip interceptor.
        okHttpClient = new OkHttpClient.Builder()
                .readTimeout(16000, TimeUnit.MILLISECONDS)
                .connectTimeout(16000, TimeUnit.MILLISECONDS)
                .addInterceptor(new GzipRequestInterceptor())
                .proxySelector(new ProxySelector() {
                    @Override
                    public List<Proxy> select(URI uri) {
                        // If the default selector cannot answer (for example when getDefault()
                        // returns null and the call throws), the request falls back to a direct
                        // connection instead of failing.
                        try {
                            return ProxySelector.getDefault().select(uri);
                        } catch (Exception e) {
                            return Collections.singletonList(Proxy.NO_PROXY);
                        }
                    }

                    @Override
                    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                        // Failures are passed on to the default selector without the fallback used
                        // in select.
                        ProxySelector.getDefault().connectFailed(uri, sa, ioe);
                    }
                })
                .build();
    }

    /**
     * Each call creates its own executor; the first run comes 60 seconds after start, and each
     * later run 60 seconds after the previous one ends (fixed delay).
     */
    public void start() {
        GalaLogManager.i("日志系统", "启动日志上传服务");
        final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // 启动上传任务
        scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // 判断是否需要关闭
                if (shutdown.get() && !scheduledExecutorService.isShutdown()) {
                    GalaLogManager.i("日志系统", "连续两次接口超时了，先关闭日志上传服务");
                    scheduledExecutorService.shutdown(); // 不再接收新的任务
                    return;
                }
                // 查询要上传的日志
                List<LogBean> logBeans = queryLogsToUpload();
                // Null means the query failed even at its smallest limit; queryLogsToUpload has
                // already handled and reported that.
                if (logBeans == null) {
                    return;
                }

                GalaLogManager.i("日志系统", "准备上传的日志数量：" + logBeans.size());
                if (logBeans.isEmpty()) {
                    return;
                }
                // 封装 LogRecord
                List<LogRecord> logRecords = new ArrayList<>();
                // Each record carries its place in the batch, e.g. three rows give "1/3", "2/3"
                // and "3/3".
                int totalLength = logBeans.size();
                for (int i = 0; i < totalLength; i++) {
                    logRecords.add(newLogRecordFrom(logContext, logBeans.get(i), i + 1, totalLength));
                }
                // 上传日志记录
                batchUpload(logRecords, logBeans);
            }
        }, UPLOAD_INTERVAL_IN_SECONDS, UPLOAD_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Sends one record asynchronously; if shutdownWhenTimeout is true, a single timeout sets the
     * shutdown flag without using timeoutCount. The shutdown flag itself does not stop this
     * method.
     */
    public void uploadDirectly(LogBean logBean, boolean shutdownWhenTimeout) {
        String logInfo = logBean.logInfo;
        // Two calls with the same text both send if the first has not been answered yet, and
        // different texts with equal hashes count as duplicates.
        final int hashcode = logInfo != null ? logInfo.hashCode() : 0;
        if (messageHashcodeSet.contains(hashcode)) { // 防止重复发送
            return;
        }
        List<LogRecord> tempRecordList = Collections.singletonList(newLogRecordFrom(logContext, logBean, 1, 1));
        String content = gson.toJson(tempRecordList);
        String url = logContext.logConfig.getServerUrl() + "/log";
        long currentTimeMillis = System.currentTimeMillis();
        // Both headers come from the same instant: sendTimestamp in epoch milliseconds, sendTime
        // formatted in the Shanghai zone.
        Request request = RequestCreateManager.createPostRequest(url, content).newBuilder()
                .header("sendTimestamp", String.valueOf(currentTimeMillis))
                .header("sendTime", dateFormat.format(currentTimeMillis))
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                GalaLogManager.e("日志系统", "uploadDirectly, onFailure，上传失败", e);
                if (shutdownWhenTimeout && (e instanceof SocketTimeoutException)) {
                    // 关闭定时器
                    shutdown.compareAndSet(false, true);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any HTTP response, including an error status, marks the text as sent; failed
                // calls leave it out so it can be retried.
                messageHashcodeSet.add(hashcode);
                GalaLogManager.i("日志系统", "uploadDirectly, onResponse, response: " + response);
                // The body is never read, so closing here releases the connection.
                response.close();
            }
        });
    }

    /**
     * Retries with smaller limits: 200 fails, then 50, then 12, then 3. Below 10 it gives up,
     * marks up to that many pending rows as uploaded so they stop blocking later queries, reports
     * the error and returns null.
     */
    private List<LogBean> queryLogsToUpload() {
        List<LogBean> logBeans = null;
        for (int limit = 200; logBeans == null; ) {
            try {
                logBeans = logContext.logDataOperator.queryAllByUploadStatus(0, limit);
            } catch (Exception e) {
                GalaLogManager.e("日志系统", "查询等待上传的日志记录失败", e);
                if (limit >= 10) {
                    limit = limit / 4;
                    // 重新查询
                    continue;
                }
                // 根据范围直接修改为已上传
                try {
                    // count is whatever the operator reports as changed; it goes into the report
                    // so the skipped rows can be traced.
                    int count = logContext.logDataOperator.updateUploadStatus(0, 1, limit);
                    LogManager.uploadLogDirectly(
                            "查询等待上传的日志记录异常："
                                    + GalaLogManager.getThrowableStackTrace(e)
                                    + "，成功修改日志记录上传状态数量：" + count,
                            "日志系统上传打点");
                } catch (Exception updateException) {
                    GalaLogManager.e(updateException);
                    LogManager.uploadLogDirectly(
                            "查询等待上传的日志记录异常："
                                    + GalaLogManager.getThrowableStackTrace(e)
                                    + "，手动修改日志记录上传状态异常："
                                    + GalaLogManager.getThrowableStackTrace(updateException),
                            "日志系统上传打点");
                }
                // Leaves logBeans null so the caller skips this tick.
                break;
            }
        }
        return logBeans;
    }

    /**
     * Sends the batch asynchronously; the rows stay pending unless the callback marks them, so
     * failed batches are queried again next tick.
     */
    private void batchUpload(final List<LogRecord> logRecords, final List<LogBean> logBeans) {
        final long currentTimeMillis = System.currentTimeMillis();
        // With a 60-second fixed delay, a gap under 50 seconds is unexpected and is reported with
        // the thread id and timestamp.
        if (lastRequestTimeMillis > 0) {
            long duration = currentTimeMillis - lastRequestTimeMillis;
            if (duration < MIN_UPLOAD_INTERVAL_IN_MILLIS) {
                LogManager.uploadLogDirectly(
                        "两次接口请求时间间隔异常："
                                + duration + "ms（大约 " + duration / 1000 + " 秒），"
                                + "tid: " + Thread.currentThread().getId() + "，"
                                + "当前时间戳：" + currentTimeMillis,
                        "日志系统上传打点");
            }
        }
        // Updated before the request is sent, whether it later succeeds or not.
        lastRequestTimeMillis = currentTimeMillis;
        GalaLogManager.i("日志系统", "上传日志，数量：" + logRecords.size());
        String content = gson.toJson(logRecords);
        String url = logContext.logConfig.getServerUrl() + "/log";
        Request request = RequestCreateManager.createPostRequest(url, content).newBuilder()
                .header("sendTimestamp", String.valueOf(currentTimeMillis))
                .header("sendTime", dateFormat.format(currentTimeMillis))
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                GalaLogManager.e("日志系统", "onFailure，上传失败", e);
                // Failures other than timeouts are only logged; they leave timeoutCount unchanged.
                if (e instanceof SocketTimeoutException) {
                    int count = timeoutCount.incrementAndGet();
                    // The second timeout without a response between them sets the shutdown flag;
                    // the first is only reported.
                    if (count >= 2) {
                        // 关闭定时器
                        shutdown.compareAndSet(false, true);
                        LogManager.uploadLogDirectly("连续两次日志上传超时，"
                                + "关闭定时上传服务，当前时间戳：" + System.currentTimeMillis(), "日志系统上传打点");
                    } else {
                        LogManager.uploadLogDirectly("日志上传失败，onFailure："
                                + GalaLogManager.getThrowableStackTrace(e), "日志系统上传打点", true);
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Reset on any response, even one whose state shows failure.
                timeoutCount.getAndSet(0);
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    GalaLogManager.w("日志系统", "body is null");
                    LogManager.uploadLogDirectly("日志上传失败，body is null", "日志系统上传打点");
                    return;
                }
                try {
                    String s = responseBody.string();
                    JSONObject jsonObject = new JSONObject(s);
                    // A missing state becomes -9999 and is treated as a failure.
                    int state = jsonObject.optInt("state", -9999);
                    GalaLogManager.i("日志系统",
                            "上传结果，state: " + state + ", msg: " +
                                    jsonObject.optString("msg"));
                    GalaLogManager.i("日志系统", "上传" + (state == 0 ? "成功" : "失败"));
                    if (state == 0) {
                        // 增加uploadIndex
                        uploadIndex.getAndAdd(1);
                    } else {
                        LogManager.uploadLogDirectly("日志上传失败，state != 0，response.body: " + s, "日志系统上传打点");
                    }
                    // state 为 0 或 5 时，都修改为已上传
                    if (state == 0 || state == 5) {
                        long uploadTime = System.currentTimeMillis();
                        // Changes the same objects returned by the query, then updateAll saves
                        // them all with one shared uploadTime.
                        for (LogBean logBean : logBeans) {
                            logBean.uploadStatus = 1;
                            logBean.uploadTime = uploadTime;
                        }
                        // 修改上传状态
                        logContext.logDataOperator.updateAll(logBeans);
                    }
                } catch (Exception e) {
                    // Reached when the body is not valid JSON or updateAll throws; both the log
                    // context and this scheduler are then flagged to shut down.
                    GalaLogManager.e("日志系统", "onResponse，上传失败", e);
                    LogManager.uploadLogDirectly("日志上传失败，异常信息：" +
                            GalaLogManager.getThrowableStackTrace(e), "日系统上传打点");
                    GalaLogManager.w("日志上传成功，但是发生了异常，关闭日志系统",
                            "日志系统");
                    logContext.shutdown.compareAndSet(false, true);
                    // 关闭定时器
                    shutdown.compareAndSet(false, true);
                }
            }
        });
    }

    /**
     * Builds the upload form of one row; uploadExtraInfo captures uploadIndex when the record is
     * built, not when it is sent.
     */
    private LogRecord newLogRecordFrom(final LogContext logContext, LogBean logBean, int index, int totalLength) {
        LogConfig logConfig = logContext.logConfig;
        LogRecord logRecord = LogRecord.fromLogBean(logBean);
        logRecord.netState = NetworkUtil.getNetworkTypeName(logBean.networkType);
        // 参数初始化
        logRecord.channel = logConfig.getChannelName();
        logRecord.game = logConfig.getGameType();
        // The row's epoch timestamp is rendered as text in the Shanghai zone.
        logRecord.occurrenceTime = dateFormat.format(new Date(logRecord.occurrenceTimeStamp));
        logRecord.devBrand = Build.BRAND;
        logRecord.devModel = Build.MODEL;
        logRecord.devId = logContext.androidId;
        logRecord.os = "Android";
        // For example, after two successful batches this is initTime followed by ", 3".
        logRecord.uploadExtraInfo = initTime + ", " + uploadIndex.get();
        logRecord.logIndex = index + "/" + totalLength;
        return logRecord;
    }

    /**
     * Stops only the scheduler, on its next tick; logContext.shutdown is not touched and
     * uploadDirectly still sends.
     */
    public void markShutdown() {
        // 标记为无法使用
        shutdown.compareAndSet(false, true);
    }

}
