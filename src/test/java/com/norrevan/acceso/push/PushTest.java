package com.norrevan.acceso.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.norrevan.acceso.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;

    @Before public void consented() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushNotifications.preferences(app).edit().putBoolean("onboarding_seen", true).putBoolean("enabled", true).commit();
    }

    private void deliver(Intent message) {
        Robolectric.buildService(GftuMessagingService.class,
                message.setAction(FirebaseMessagingService.MESSAGING_EVENT)).create().startCommand(0, 1);
    }

    private Notification[] shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().toArray(new Notification[0]);
    }

    @Test public void tappedNoticeOpensItsPageAndIsRead() throws Exception {
        deliver(new Intent().putExtra("google.message_id", "m1").putExtra("gcm.notification.title", "Curso nuevo")
                .putExtra("gcm.notification.body", "Inscripciones abiertas")
                .putExtra("gftu_notification_url", "https://www.sitio-club.example/cursos"));
        assertEquals(1, shown().length);
        Intent tap = shadowOf(shown()[0].contentIntent).getSavedIntent();
        Activity main = App.start(tap);
        Activity portal = App.follow(main);
        assertEquals("https://www.sitio-club.example/cursos", shadowOf(App.webView(portal)).getLastLoadedUrl());
        assertTrue(PushInboxStore.list(app).get(0).read);
    }
}
