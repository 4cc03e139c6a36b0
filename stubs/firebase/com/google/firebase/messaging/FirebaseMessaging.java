/*
 * Stand-in for the Firebase Cloud Messaging client. getToken issues a random registration token
 * and keeps giving it until deleteToken; topic calls record the topic and succeed. Topics belong
 * to the token, as on FCM's server, so deleting the token drops them.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new TreeSet<>();
    private String token;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public void setAutoInitEnabled(boolean enabled) {
        // Auto-init only decides whether a device fetches a token at start-up, which no host here does.
    }

    public synchronized Task<String> getToken() {
        if (token == null) token = "stand-in-" + UUID.randomUUID();
        return new Task<>(token, null);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        topics.clear();
        return new Task<>(null, null);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return new Task<>(null, null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return new Task<>(null, null);
    }

    /** The topics this device is subscribed to, as FCM's server would see them. */
    public synchronized Set<String> topics() { return new TreeSet<>(topics); }
}
