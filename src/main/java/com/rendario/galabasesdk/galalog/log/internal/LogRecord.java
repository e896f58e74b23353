/*
 * Describes a log record in its upload form: public fields filled partly from a stored LogBean and
 * partly by whoever assembles the batch.
 */
package com.rendario.galabasesdk.galalog.log.internal;

import com.rendario.galabasesdk.galalog.log.db.LogBean;

/**
 * One log record as uploaded: a stored row plus the batch, config and device fields.
 */
public class LogRecord {
    public String logSource;
    public String logLevel;
    public String logInfo;
    public String extraInfo;
    public String userId;
    public String serverId;
    public String serverName;
    public String gameVersion;
    public String packageTag;
    public String netState;
    public String channel;
    public int game;
    public String occurrenceTime;
    public long occurrenceTimeStamp;
    public String devBrand;
    public String devModel;
    public String devId;
    public String os;
    public String uploadExtraInfo;
    public String logIndex;

    /**
     * Copies the row's source, level, text, extra info, user, server, version, tag and timestamp.
     * The row's id, network type, upload status and upload time are not carried over, and every
     * other field stays at its default for the caller to fill.
     */
    public static LogRecord fromLogBean(LogBean logBean) {
        LogRecord logRecord = new LogRecord();
        logRecord.logSource = logBean.logSource;
        logRecord.logLevel = logBean.logLevel;
        logRecord.logInfo = logBean.logInfo;
        logRecord.extraInfo = logBean.extraInfo;
        logRecord.userId = logBean.userId;
        logRecord.serverId = logBean.serverId;
        logRecord.serverName = logBean.serverName;
        logRecord.gameVersion = logBean.gameVersion;
        logRecord.packageTag = logBean.packageTag;
        logRecord.occurrenceTimeStamp = logBean.occurrenceTimeStamp;
        return logRecord;
    }
}
