package com.norrevan.acceso.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.norrevan.acceso.ClassicActivity;

import java.lang.reflect.Method;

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

    @Test public void signingOutOnTheSiteUnlinksThePhone() throws Exception {
        String member = PushIdentityRules.recipientKey("socia@club.example");
        PushNotifications.preferences(app).edit().putString("recipient_key", member).putLong("account_generation", 3).commit();
        PushInboxStore.receive(app, "private", "Certificado", "Listo", null, member, 3);
        PushInboxStore.receive(app, "public", "Curso", "Nuevo", null, "", 0);
        Activity portal = App.start(new Intent(app, ClassicActivity.class));
        Object bridge = shadowOf(App.webView(portal)).getJavascriptInterface("GFTUAccount");
        Method signedOut = bridge.getClass().getMethod("signedOut");
        signedOut.setAccessible(true);
        signedOut.invoke(bridge);
        App.idle();
        assertEquals("", PushNotifications.preferences(app).getString("recipient_key", ""));
        assertEquals(1, PushInboxStore.list(app).size());
        assertEquals("public", PushInboxStore.list(app).get(0).id);
        Activity settings = App.start(new Intent(app, PushSettingsActivity.class));
        assertNotNull(App.view(settings, PushAccountLink.accountStatus(app)));
        assertTrue(PushAccountLink.accountStatus(app).startsWith("Cuenta sin vincular"));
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
