package com.rendario.galabasesdk.galalog.log.internal;

import com.rendario.galabasesdk.galalog.log.db.LogDataOperator;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SKELETON (issue 4).
 */
public class LogContext {
    public LogConfig logConfig;
    public LogDataOperator logDataOperator;
    public String androidId;
    public final AtomicBoolean shutdown = new AtomicBoolean(false);
}
