/*
 * Holds the log system's settings in an immutable object: the Builder collects values through
 * chained setters, and build() copies them into final fields. Later Builder changes do not affect
 * a config already built. Fields never set stay 0 or null.
 */
package com.rendario.galabasesdk.galalog.log.internal;

/**
 * The log system's settings: game type and version, channel, server and package tag.
 */
public class LogConfig {
    private final int gameType;
    private final String gameVersion;
    private final String channelName;
    private final String serverUrl;
    private final String packageTag;

    /**
     * Copies the values at build time, so one Builder can produce several independent configs.
     */
    private LogConfig(Builder builder) {
        gameType = builder.gameType;
        gameVersion = builder.gameVersion;
        channelName = builder.channelName;
        serverUrl = builder.serverUrl;
        packageTag = builder.packageTag;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getChannelName() {
        return channelName;
    }

    public int getGameType() {
        return gameType;
    }

    /**
     * LogManager copies this value and the package tag into each row as it builds it, so stored
     * rows keep the values they were built with.
     */
    public String getGameVersion() {
        return gameVersion;
    }

    public String getPackageTag() {
        return packageTag;
    }

    /**
     * Each setter returns the Builder for chaining; setting a field twice keeps the last value.
     */
    public static class Builder {
        private int gameType;
        private String gameVersion;
        private String channelName;
        private String serverUrl;
        private String packageTag;

        public Builder gameType(int gameType) {
            this.gameType = gameType;
            return this;
        }

        public Builder gameVersion(String gameVersion) {
            this.gameVersion = gameVersion;
            return this;
        }

        public Builder channelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        public Builder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder packageTag(String packageTag) {
            this.packageTag = packageTag;
            return this;
        }

        public LogConfig build() {
            return new LogConfig(this);
        }
    }
}
