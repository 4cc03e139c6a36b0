/*
 * Stand-in for FCM's RemoteMessage, part of the Firebase stand-in, read from the extras of the
 * MESSAGING_EVENT intent: google.message_id, gcm.notification.title and .body; every other
 * extra outside the google. and gcm. namespaces is data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) { this.extras = extras == null ? new Bundle() : extras; }

    public String getMessageId() { return extras.getString("google.message_id"); }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && value instanceof String)
                data.put(key, (String) value);
        }
        return data;
    }

    public Notification getNotification() {
        String title = extras.getString("gcm.notification.title");
        String body = extras.getString("gcm.notification.body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    public static final class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) { this.title = title; this.body = body; }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }
}
