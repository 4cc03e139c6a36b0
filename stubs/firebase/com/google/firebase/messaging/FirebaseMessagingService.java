/*
 * Stand-in for FCM's FirebaseMessagingService, part of the Firebase stand-in. It handles the
 * intents that Google Play services delivers: com.google.firebase.MESSAGING_EVENT carries a
 * message, com.google.firebase.messaging.NEW_TOKEN a new registration token (extra "token").
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && NEW_TOKEN.equals(intent.getAction())) onNewToken(intent.getStringExtra("token"));
        else if (intent != null && MESSAGING_EVENT.equals(intent.getAction()))
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
