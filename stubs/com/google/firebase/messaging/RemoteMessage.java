/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, built from the Bundle the host delivers:
 * "from" is the sender, "gcm.notification.body" makes the notification (the other
 * "gcm.notification." keys are notification keys too, and unused), every other key goes to data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;
import java.util.TreeMap;

public class RemoteMessage {
    private static final String NOTIFICATION = "gcm.notification.";
    private final String from;
    private final Map<String, String> data = new TreeMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        String body = bundle.getString(NOTIFICATION + "body");
        notification = body == null ? null : new Notification(body);
        for (String key : bundle.keySet()) {
            if (!key.equals("from") && !key.startsWith(NOTIFICATION)) {
                data.put(key, String.valueOf(bundle.get(key)));
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
