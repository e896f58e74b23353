package com.rendario.galabasesdk.galalog.log.db;

/**
 * SKELETON (issue 4).
 */
public class LogBean {
    public String logInfo;
    public int uploadStatus;
    public long uploadTime;
    public int networkType;
}
