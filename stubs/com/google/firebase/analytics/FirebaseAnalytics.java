/*
 * Keeps each logged event, a copy of its params and the user id in memory and prints them, where
 * Firebase Analytics sends them to its service.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Firebase Analytics (a Google service, not in this build): keeps and prints the
 * events and the user id it is given.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final List<String> eventNames = new CopyOnWriteArrayList<>();
    private final List<Bundle> eventParams = new CopyOnWriteArrayList<>();
    private volatile String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        eventNames.add(name);
        eventParams.add(params == null ? new Bundle() : new Bundle(params));
        System.out.println("[analytics] event " + name + " " + params);
    }

    public void setUserId(String id) {
        userId = id;
        System.out.println("[analytics] user " + id);
    }

    public List<String> getEventNames() {
        return eventNames;
    }

    public List<Bundle> getEventParams() {
        return eventParams;
    }

    public String getUserId() {
        return userId;
    }
}
