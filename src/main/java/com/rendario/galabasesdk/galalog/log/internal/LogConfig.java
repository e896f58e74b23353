package com.rendario.galabasesdk.galalog.log.internal;

/**
 * SKELETON (issue 4).
 */
public class LogConfig {
    public String getServerUrl() {
        return null;
    }

    public String getChannelName() {
        return null;
    }

    public int getGameType() {
        return 0;
    }

    public static class Builder {
        public Builder gameType(int gameType) {
            return this;
        }

        public Builder gameVersion(String gameVersion) {
            return this;
        }

        public Builder channelName(String channelName) {
            return this;
        }

        public Builder serverUrl(String serverUrl) {
            return this;
        }

        public Builder packageTag(String packageTag) {
            return this;
        }

        public LogConfig build() {
            return new LogConfig();
        }
    }
}
