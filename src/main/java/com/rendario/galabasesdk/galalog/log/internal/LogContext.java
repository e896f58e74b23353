package com.rendario.galabasesdk.galalog.log.internal;

import com.rendario.galabasesdk.galalog.log.db.LogDataOperator;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the log system's parts share: its config, its store, the device id and whether it was shut
 * down.
 */
public class LogContext {
    public LogConfig logConfig;
    public LogDataOperator logDataOperator;
    public String androidId;
    public final AtomicBoolean shutdown = new AtomicBoolean(false);
}
