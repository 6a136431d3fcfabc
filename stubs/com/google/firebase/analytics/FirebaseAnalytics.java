/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): the app
 * instance id is made once per app install (kept in the app's SharedPreferences); logEvent logs the
 * event under the tag "FirebaseAnalytics" as "logEvent NAME {key=value (Type), ...}", keys sorted.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;
import java.util.UUID;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new application context replaces the instance here, unlike Firebase, which keeps a
        // single instance for the whole process.
        if (instance == null || instance.context != app) {
            instance = new FirebaseAnalytics(app);
        }
        return instance;
    }

    public synchronized String getFirebaseInstanceId() {
        android.content.SharedPreferences prefs =
                context.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
        String id = prefs.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("app_instance_id", id).apply();
        }
        return id;
    }

    /**
     * Only writes the event to the Android log, unlike Firebase Analytics, which checks names and
     * parameters and uploads the events.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder b = new StringBuilder();
        if (params != null) {
            for (String key : new TreeSet<>(params.keySet())) {
                Object value = params.get(key);
                b.append(b.length() == 0 ? "" : ", ").append(key).append('=').append(value).append(" (")
                        .append(value == null ? "null" : value.getClass().getSimpleName()).append(')');
            }
        }
        Log.i(TAG, "logEvent " + name + " {" + b + "}");
    }
}
