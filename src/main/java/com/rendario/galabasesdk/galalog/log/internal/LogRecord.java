package com.rendario.galabasesdk.galalog.log.internal;

import com.rendario.galabasesdk.galalog.log.db.LogBean;

/**
 * SKELETON (issue 4).
 */
public class LogRecord {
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

    public static LogRecord fromLogBean(LogBean logBean) {
        return new LogRecord();
    }
}
