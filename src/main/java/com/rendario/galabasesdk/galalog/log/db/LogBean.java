package com.rendario.galabasesdk.galalog.log.db;

/**
 * One stored log row: what was logged, by whom and when, and whether it has been uploaded.
 */
public class LogBean {
    public long id;
    /**
     * "platform" or "game".
     */
    public String logSource;
    public String logLevel;
    public String logInfo;
    public String extraInfo;
    public long occurrenceTimeStamp;
    public int networkType;
    public String userId;
    public String serverId;
    public String serverName;
    public String gameVersion;
    public String packageTag;
    /**
     * 0 waits for upload, 1 is uploaded.
     */
    public int uploadStatus;
    public long uploadTime;
}
