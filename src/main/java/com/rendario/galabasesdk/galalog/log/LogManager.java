/*
 * Keeps a process-wide log system that opens its store once, builds each row from the caller's
 * text plus the current user, server, network type and config, and either inserts it or hands it
 * to UploadLogService to send. init must come first: before it, stored rows are dropped with a
 * warning and direct uploads are skipped. The LogContext built in init is shared with the upload
 * service, and its shutdown flag also stops storing. User and server fields come from
 * ConfigEditor.apply and are read again for every row.
 */
package com.rendario.galabasesdk.galalog.log;

import android.content.Context;

import com.rendario.galabasesdk.galalog.log.db.LogBean;
import com.rendario.galabasesdk.galalog.log.db.LogDataOperator;
import com.rendario.galabasesdk.galalog.log.internal.LogConfig;
import com.rendario.galabasesdk.galalog.log.internal.LogContext;
import com.rendario.galabasesdk.galalog.log.internal.UploadLogService;
import com.rendario.galabasesdk.galalog.netdiagnose.NetDiagnosis;
import com.rendario.galabasesdk.utils.deviceInfo.DeviceInfoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.network.NetworkUtil;

import java.util.List;

/**
 * The log system: platform and game logs are stored in SQLite, where UploadLogService picks them
 * up for the periodic upload; single records can be sent at once.
 */
public class LogManager {
    private static final String TAG = "日志系统";
    private static final String DATABASE_NAME = "gala_log.db";
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final LogManager instance = new LogManager();

    /**
     * These fields are volatile because init and ConfigEditor.apply write them while store and
     * uploadLogDirectly read them from whichever thread logs.
     */
    private volatile Context context;
    volatile LogContext logContext;
    private volatile UploadLogService uploadLogService;
    private volatile String userId;
    private volatile String serverId;
    private volatile String serverName;

    public static LogManager getInstance() {
        return instance;
    }

    /**
     * Opens the store and starts the upload service. Only the first call of the process counts:
     * GameEntry may be created again, and a second service would upload the same rows twice.
     */
    public synchronized void init(Context context, LogConfig logConfig) {
        // logContext is the one-time guard; it is assigned only after the store and service are
        // built.
        if (logContext != null) {
            return;
        }
        // The application context is kept rather than the caller's, so this singleton does not
        // hold an activity alive.
        Context appContext = context.getApplicationContext();
        LogContext newContext = new LogContext();
        newContext.logConfig = logConfig;
        newContext.logDataOperator = new LogDataOperator(appContext, DATABASE_NAME);
        newContext.androidId = DeviceInfoUtil.getAndroidID(appContext);
        this.context = appContext;
        uploadLogService = new UploadLogService(newContext);
        logContext = newContext;
        uploadLogService.start();
    }

    /**
     * Returns a new GalaLog on each call; it holds only its source, so callers may keep or discard
     * it.
     */
    public static GalaLog platform() {
        return new GalaLog("platform");
    }

    public static GalaLog game() {
        return new GalaLog("game");
    }

    /**
     * Same as the three-argument form with shutdownWhenTimeout false.
     */
    public static void uploadLogDirectly(String content, String tag) {
        uploadLogDirectly(content, tag, false);
    }

    /**
     * Sends one platform record now, without storing it.
     */
    public static void uploadLogDirectly(String content, String tag, boolean shutdownWhenTimeout) {
        UploadLogService service = instance.uploadLogService;
        if (service == null) {
            GalaLogManager.w(TAG, "日志系统未初始化，未上传：" + content);
            return;
        }
        // The row is built at level info, with the tag as its extra info, and is never inserted
        // into the store.
        service.uploadDirectly(instance.newLogBean("platform", "info", content, tag), shutdownWhenTimeout);
    }

    /**
     * Each editor starts empty; see apply for what that means for fields left unset.
     */
    public ConfigEditor configEditor() {
        return new ConfigEditor();
    }

    /**
     * Forgets the user and server set through configEditor, so later rows carry none.
     */
    public void clear() {
        userId = null;
        serverId = null;
        serverName = null;
    }

    public static void diagnose(String logContent, String extraInfos, String checkUrl, String socketHost, int socketPort,
                                int pingCount, List<String> serverList, String downloadTestUrl, boolean shouldPublishProgress) {
        // Off the main thread: the steps block on sockets, pings and the download.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = NetDiagnosis.run(checkUrl, socketHost,
                        socketPort, pingCount, serverList, downloadTestUrl, shouldPublishProgress
                                ? NetDiagnosis.gameProgress() : null);
                // The diagnosis text follows logContent on a new line and is stored as a game info
                // row, not sent directly.
                LogManager.game().info(logContent + "\n" + result, extraInfos);
            }
        }, "net-diagnose").start();
    }

    /**
     * Fills every column but id and uploadTime. The timestamp and network type are taken when the
     * row is built, not when it is uploaded. It reads logContext, so init must have run.
     */
    private LogBean newLogBean(String source, String level, String content, String extraInfo) {
        LogConfig logConfig = logContext.logConfig;
        LogBean logBean = new LogBean();
        logBean.logSource = source;
        logBean.logLevel = level;
        logBean.logInfo = content;
        logBean.extraInfo = extraInfo;
        logBean.occurrenceTimeStamp = System.currentTimeMillis();
        logBean.networkType = NetworkUtil.getNetworkType(context);
        logBean.userId = userId;
        logBean.serverId = serverId;
        logBean.serverName = serverName;
        logBean.gameVersion = logConfig.getGameVersion();
        logBean.packageTag = logConfig.getPackageTag();
        // 0 marks the row as waiting for upload.
        logBean.uploadStatus = 0;
        return logBean;
    }

    /**
     * Logs of one source ("platform" or "game"), stored with upload status 0.
     */
    public static class GalaLog {
        private final String source;

        /**
         * Private, so only platform() and game() create instances, and the source is one of those
         * two values.
         */
        private GalaLog(String source) {
            this.source = source;
        }

        public void debug(String content, String extraInfo) {
            store("debug", content, extraInfo);
        }

        public void info(String content, String extraInfo) {
            store("info", content, extraInfo);
        }

        public void warn(String content, String extraInfo) {
            store("warn", content, extraInfo);
        }

        public void error(String content, String extraInfo) {
            store("error", content, extraInfo);
        }

        public void crash(String content, String extraInfo) {
            store("crash", content, extraInfo);
        }

        /**
         * Every level goes through here; the level is only a label stored with the row.
         */
        private void store(String level, String content, String extraInfo) {
            LogContext logContext = instance.logContext;
            // Before init, or once the upload service shut the log system down, rows are dropped.
            if (logContext == null || logContext.shutdown.get()) {
                GalaLogManager.w(TAG, "日志系统不可用，未保存：" + content);
                return;
            }
            try {
                // Insert failures are logged, not thrown, so a failed store never breaks the code
                // that logged.
                logContext.logDataOperator.insert(instance.newLogBean(source, level, content, extraInfo));
            } catch (Exception e) {
                GalaLogManager.e(TAG, "保存日志失败", e);
            }
        }
    }

    /**
     * An inner, non-static class, so apply can write the owning LogManager's fields.
     */
    public class ConfigEditor {
        private String userId;
        private String serverId;
        private String serverName;

        public ConfigEditor userId(String userId) {
            this.userId = userId;
            return this;
        }

        public ConfigEditor serverId(String serverId) {
            this.serverId = serverId;
            return this;
        }

        public ConfigEditor serverName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        /**
         * Rows logged from now on carry this user and server.
         */
        public void apply() {
            // All three fields are replaced, including those never set on this editor:
            // configEditor().userId("u1").apply() leaves serverId and serverName null.
            LogManager.this.userId = userId;
            LogManager.this.serverId = serverId;
            LogManager.this.serverName = serverName;
        }
    }
}
