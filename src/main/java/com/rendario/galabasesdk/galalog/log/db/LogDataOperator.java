package com.rendario.galabasesdk.galalog.log.db;

import java.util.Collections;
import java.util.List;

/**
 * SKELETON (issue 4): the SQLite store of log rows.
 */
public class LogDataOperator {
    public List<LogBean> queryAllByUploadStatus(int uploadStatus, int limit) {
        return Collections.emptyList();
    }

    public int updateUploadStatus(int fromStatus, int toStatus, int limit) {
        return 0;
    }

    public void updateAll(List<LogBean> logBeans) {
    }
}
