package com.rendario.galabasesdk.galalog.log;

import android.content.Context;

import com.rendario.galabasesdk.galalog.log.internal.LogConfig;

import java.util.List;

/**
 * SKELETON (issue 4): the log system.
 */
public class LogManager {
    private static final LogManager instance = new LogManager();

    public static LogManager getInstance() {
        return instance;
    }

    public void init(Context context, LogConfig logConfig) {
    }

    public static GalaLog platform() {
        return new GalaLog();
    }

    public static GalaLog game() {
        return new GalaLog();
    }

    public static void uploadLogDirectly(String content, String tag) {
        uploadLogDirectly(content, tag, false);
    }

    public static void uploadLogDirectly(String content, String tag, boolean shutdownWhenTimeout) {
    }

    public ConfigEditor configEditor() {
        return new ConfigEditor();
    }

    public void clear() {
    }

    public static void diagnose(String logContent, String extraInfos, String checkUrl, String socketHost, int socketPort,
                                int pingCount, List<String> serverList, String downloadTestUrl, boolean shouldPublishProgress) {
        // Off the main thread: the steps block on sockets, pings and the download.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = com.rendario.galabasesdk.galalog.netdiagnose.NetDiagnosis.run(checkUrl, socketHost,
                        socketPort, pingCount, serverList, downloadTestUrl, shouldPublishProgress
                                ? com.rendario.galabasesdk.galalog.netdiagnose.NetDiagnosis.gameProgress() : null);
                LogManager.game().info(logContent + "\n" + result, extraInfos);
            }
        }, "net-diagnose").start();
    }

    public static class GalaLog {
        public void debug(String content, String extraInfo) {
        }

        public void info(String content, String extraInfo) {
        }

        public void warn(String content, String extraInfo) {
        }

        public void error(String content, String extraInfo) {
        }

        public void crash(String content, String extraInfo) {
        }
    }

    public class ConfigEditor {
        public ConfigEditor userId(String userId) {
            return this;
        }

        public ConfigEditor serverId(String serverId) {
            return this;
        }

        public ConfigEditor serverName(String serverName) {
            return this;
        }

        public void apply() {
        }
    }
}
