package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging (a Google service, not in this build): gives a push token
 * made once per install and kept in the app's preferences.
 */
public class FirebaseMessaging {
    private static final String PREFERENCES = "firebase_messaging_standin";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        try {
            SharedPreferences preferences = currentApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = preferences.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString(KEY_TOKEN, token).apply();
            }
            source.setResult(token);
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /**
     * The running app, as Firebase finds it at start.
     */
    private static Application currentApplication() throws Exception {
        return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
