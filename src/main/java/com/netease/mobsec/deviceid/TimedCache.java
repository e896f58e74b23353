package com.netease.mobsec.deviceid;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Thread-safe cache of a single string value with an expiry time.
 */
public class TimedCache {
    public static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public static volatile long expiresAt;
    public static volatile String value;

    /**
     * Get the cached value.
     *
     * @return the value (within the allowed duration) or null
     */
    public static String getValue() {
        lock.readLock().lock();
        try {
            if (System.currentTimeMillis() > expiresAt) {
                return null;
            }

            return value;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Set the value, valid for the given number of milliseconds.
     */
    public static void setValue(String newValue, long expiration) {
        lock.writeLock().lock();
        try {
            value = newValue;
            expiresAt = System.currentTimeMillis() + expiration;
        } catch (Exception ignored) {

        } finally {
            lock.writeLock().unlock();
        }
    }
}
