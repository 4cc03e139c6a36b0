/*
 * Handles push messaging callbacks for the app. A new token is ignored unless push is enabled in
 * stored preferences; otherwise it is saved, topics are restored and the account link is synced,
 * in that order. Incoming messages in the certificate, course change and course reminder
 * categories must match the stored recipient key and account generation and claim their event id
 * before display; all other messages go straight to display.
 */
package com.norrevan.acceso.push;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class GftuMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        if (!PushNotifications.preferences(this).getBoolean("enabled", false)) return;
        PushNotifications.saveToken(this, token);
        PushRegistration.restoreTopics(this);
        PushAccountLink.ensureSynced(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        boolean certificate = "certificate".equals(data.get("gftu_category"))
                || "course_change".equals(data.get("gftu_category"))
                || "course_reminder".equals(data.get("gftu_category"));
        // For these categories a message is dropped if it names another account binding, or if its
        // event id was already claimed, so one event is shown at most once.
        if (certificate) {
            SharedPreferences preferences = PushNotifications.preferences(this);
            if (!PushIdentityRules.certificateBelongsToAccount(
                    preferences.getString("recipient_key", ""),
                    preferences.getLong("account_generation", 0L),
                    data.get("gftu_recipient_key"),
                    data.get("gftu_binding_generation"),
                    data.get("gftu_event_id"))) return;
            if (!PushNotifications.claimCertificateEvent(this, data.get("gftu_event_id"))) return;
        }
        RemoteMessage.Notification notification = message.getNotification();
        String title = data.get("title");
        String body = data.get("body");
        // Values in the data payload win; the notification payload only fills a title or body that
        // the data left missing.
        if (notification != null) {
            if (title == null) title = notification.getTitle();
            if (body == null) body = notification.getBody();
        }
        PushNotifications.show(
                this,
                title,
                body,
                data.get("gftu_notification_url"),
                certificate ? data.get("gftu_event_id") : message.getMessageId(),
                false,
                certificate ? data.get("gftu_recipient_key") : "",
                certificate ? Long.parseLong(data.get("gftu_binding_generation")) : 0L);
    }
}
