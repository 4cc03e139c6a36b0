/*
 * Robolectric tests of push notifications: consent and token registration, delivery through
 * GftuMessagingService, filtering of private notices per account, the certificate-event window,
 * the saved inbox, the settings screen, and sign-out from the site. Every test starts from
 * consented, which grants the notification permission and stores onboarding_seen and enabled in
 * PushNotifications.preferences. deliver and the token test start the service with
 * FirebaseMessagingService action strings, the way the messaging library hands messages to an app.
 * shown reads what the shadow NotificationManager holds. Subscriptions are checked through
 * FirebaseMessaging's topics().
 */
package com.norrevan.acceso.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.norrevan.acceso.App;
import com.norrevan.acceso.ClassicActivity;
import com.norrevan.acceso.MainActivity;

import java.lang.reflect.Method;
import java.util.Set;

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
        // The permission is granted and the choice is stored in advance, so no prompt interrupts
        // the tests.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushNotifications.preferences(app).edit().putBoolean("onboarding_seen", true).putBoolean("enabled", true).commit();
    }

    private void deliver(Intent message) {
        // startCommand hands the intent to the service, which reads its extras as a received
        // message.
        Robolectric.buildService(GftuMessagingService.class,
                message.setAction(FirebaseMessagingService.MESSAGING_EVENT)).create().startCommand(0, 1);
    }

    private Notification[] shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().toArray(new Notification[0]);
    }

    @Test public void consentRegistersTokenAndTopicsThenTakesNewTokens() throws Exception {
        // Clearing the preferences and both topics makes the next launch run the consent path from
        // nothing decided.
        PushNotifications.preferences(app).edit().clear().commit();
        FirebaseMessaging.getInstance().unsubscribeFromTopic("gftu_cursos");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("gftu_politicas");
        // With the permission granted and no stored choice, starting the app turns push on, saves
        // a token and subscribes both topics.
        App.follow(App.start(new Intent(app, MainActivity.class)));
        assertTrue(PushNotifications.preferences(app).getBoolean("enabled", false));
        assertTrue(PushNotifications.preferences(app).getString("token", "").startsWith("stand-in-"));
        assertEquals(Set.of("gftu_cursos", "gftu_politicas"), FirebaseMessaging.getInstance().topics());
        FirebaseMessaging.getInstance().deleteToken();
        String rotated = FirebaseMessaging.getInstance().getToken().getResult();
        // NEW_TOKEN with the rotated token must replace the saved one and keep the same topics.
        Robolectric.buildService(GftuMessagingService.class, new Intent(FirebaseMessagingService.NEW_TOKEN)
                .putExtra("token", rotated)).create().startCommand(0, 1);
        assertEquals(rotated, PushNotifications.preferences(app).getString("token", ""));
        assertEquals(Set.of("gftu_cursos", "gftu_politicas"), FirebaseMessaging.getInstance().topics());
    }

    @Test public void privateNoticeShowsOnlyForItsMemberAndOnce() {
        String member = PushIdentityRules.recipientKey("socia@club.example");
        // The device is linked to this member at generation 2; certificate notices must match
        // both.
        PushNotifications.preferences(app).edit().putString("recipient_key", member).putLong("account_generation", 2).commit();
        // The app's own title extra wins over gcm.notification.title, as the title check below
        // shows.
        Intent certificate = new Intent().putExtra("gftu_category", "certificate").putExtra("gftu_recipient_key", member)
                .putExtra("gftu_binding_generation", "2").putExtra("gftu_event_id", "ab".repeat(32))
                .putExtra("title", "Tu certificado").putExtra("gcm.notification.title", "Otro título");
        deliver(certificate);
        // The same event id a second time is refused.
        deliver(certificate);
        // A new event with an older binding generation is refused.
        deliver(new Intent(certificate).putExtra("gftu_event_id", "cd".repeat(32)).putExtra("gftu_binding_generation", "1"));
        // A new event for another member's key is refused.
        deliver(new Intent(certificate).putExtra("gftu_event_id", "ef".repeat(32))
                .putExtra("gftu_recipient_key", PushIdentityRules.recipientKey("otra@club.example")));
        // Only the first delivery shows, and its inbox entry keeps the member's key.
        assertEquals(1, shown().length);
        assertEquals("Tu certificado", shown()[0].extras.getString(Notification.EXTRA_TITLE));
        assertEquals(member, PushInboxStore.list(app).get(0).recipient);
        assertEquals(1, PushInboxStore.list(app).size());
    }

    @Test public void claimedCertificateEventsAreRefusedUntilTheyLeaveTheWindow() {
        String first = "00".repeat(32);
        assertTrue(PushNotifications.claimCertificateEvent(app, first));
        // A claimed event stays refused, and an upper-case id is refused outright.
        assertFalse(PushNotifications.claimCertificateEvent(app, first));
        assertFalse(PushNotifications.claimCertificateEvent(app, "AB".repeat(32)));
        // These 255 ids plus the first make 256 claims, and the first one is still refused.
        for (int i = 1; i < 256; i++) assertTrue(PushNotifications.claimCertificateEvent(app, String.format("%064x", i)));
        assertFalse(PushNotifications.claimCertificateEvent(app, first));
        // The 257th claim pushes the oldest out of the window, so the first id can be claimed
        // again.
        assertTrue(PushNotifications.claimCertificateEvent(app, String.format("%064x", 256)));
        assertTrue(PushNotifications.claimCertificateEvent(app, first));
    }

    @Test public void inboxCountsListsMarksReadAndOpens() throws Exception {
        // Arguments are id, title, body, url, recipient and generation; an empty recipient with
        // generation 0 marks a public notice, and a null url is allowed.
        PushInboxStore.receive(app, "a", "Curso A", "Abierto", "https://www.sitio-club.example/cursos", "", 0);
        PushInboxStore.receive(app, "b", "Curso B", "Cerrado", null, "", 0);
        Activity portal = App.start(new Intent(app, ClassicActivity.class));
        // The inbox button's description carries the unread count.
        App.view(portal, "Mis avisos, 2 sin leer").performClick();
        Activity inbox = App.follow(portal);
        assertNotNull(App.view(inbox, "Curso A, sin leer. Abierto"));
        App.view(inbox, "Marcar todos como leídos").performClick();
        App.idle();
        // The portal's badge description updates once the queued work has run.
        assertNotNull(App.view(portal, "Mis avisos, 0 sin leer"));
        App.view(inbox, "Curso A, leído. Abierto").performClick();
        // Tapping an entry goes through two started activities before the page with its URL.
        Activity page = App.follow(App.follow(inbox));
        assertEquals("https://www.sitio-club.example/cursos", shadowOf(App.webView(page)).getLastLoadedUrl());
        // With the stored list removed, the inbox shows its empty-state text.
        PushNotifications.preferences(app).edit().remove(PushInboxStore.KEY).commit();
        assertNotNull(App.view(App.start(new Intent(app, PushInboxActivity.class)), "Todavía no tenés avisos guardados."));
    }

    @Test public void settingsEnableTopicsCopyTestAndDisable() throws Exception {
        PushNotifications.preferences(app).edit().putBoolean("enabled", false).commit();
        Activity settings = App.start(new Intent(app, PushSettingsActivity.class));
        assertNotNull(App.view(settings, "Las notificaciones están desactivadas."));
        App.view(settings, "Activar notificaciones").performClick();
        App.idle();
        assertNotNull(App.view(settings, "Notificaciones activadas en este celular."));
        assertNotNull(App.view(settings, "Renovar conexión"));
        // A topic switch is stored under the topic name and subscribed at once.
        App.view(settings, "Cambios de políticas").performClick();
        App.idle();
        assertTrue(PushNotifications.preferences(app).getBoolean("gftu_politicas", false));
        assertTrue(FirebaseMessaging.getInstance().topics().contains("gftu_politicas"));
        // After the token is deleted, Renovar conexión subscribes the chosen topics again.
        FirebaseMessaging.getInstance().deleteToken();
        App.view(settings, "Renovar conexión").performClick();
        App.idle();
        assertTrue(FirebaseMessaging.getInstance().topics().contains("gftu_politicas"));
        String token = PushNotifications.preferences(app).getString("token", "");
        App.view(settings, "Copiar identificador de prueba").performClick();
        // The copied identifier is the saved push token.
        assertEquals(token, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        App.view(settings, "Probar aviso local").performClick();
        assertEquals("Portal · prueba local", shown()[0].extras.getString(Notification.EXTRA_TITLE));
        // The local test notice is shown but not saved to the inbox.
        assertTrue(PushInboxStore.list(app).isEmpty());
        App.view(settings, "Permisos en Android").performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        App.view(settings, "Desactivar avisos de Portal").performClick();
        App.idle();
        // Turning push off removes the token and unsubscribes the topics.
        assertFalse(PushNotifications.preferences(app).getBoolean("enabled", true));
        assertFalse(PushNotifications.preferences(app).contains("token"));
        assertFalse(FirebaseMessaging.getInstance().topics().contains("gftu_politicas"));
        assertNotNull(App.view(settings, "Las notificaciones están desactivadas."));
        App.view(settings, "Volver a Portal").performClick();
        assertTrue(settings.isFinishing());
    }

    @Test public void signingOutOnTheSiteUnlinksThePhone() throws Exception {
        String member = PushIdentityRules.recipientKey("socia@club.example");
        PushNotifications.preferences(app).edit().putString("recipient_key", member).putLong("account_generation", 3).commit();
        PushInboxStore.receive(app, "private", "Certificado", "Listo", null, member, 3);
        PushInboxStore.receive(app, "public", "Curso", "Nuevo", null, "", 0);
        Activity portal = App.start(new Intent(app, ClassicActivity.class));
        // The page's GFTUAccount interface is called the way the site would call it when the user
        // signs out; setAccessible lets reflection call it even when the bridge class is not
        // public.
        Object bridge = shadowOf(App.webView(portal)).getJavascriptInterface("GFTUAccount");
        Method signedOut = bridge.getClass().getMethod("signedOut");
        signedOut.setAccessible(true);
        signedOut.invoke(bridge);
        App.idle();
        // Signing out clears the recipient key and drops private entries, while public ones stay.
        assertEquals("", PushNotifications.preferences(app).getString("recipient_key", ""));
        assertEquals(1, PushInboxStore.list(app).size());
        assertEquals("public", PushInboxStore.list(app).get(0).id);
        Activity settings = App.start(new Intent(app, PushSettingsActivity.class));
        assertNotNull(App.view(settings, PushAccountLink.accountStatus(app)));
        // Settings then shows the account as unlinked.
        assertTrue(PushAccountLink.accountStatus(app).startsWith("Cuenta sin vincular"));
    }

    @Test public void tappedNoticeOpensItsPageAndIsRead() throws Exception {
        // Title and body come in the messaging library's notification keys, and the page in
        // gftu_notification_url.
        deliver(new Intent().putExtra("google.message_id", "m1").putExtra("gcm.notification.title", "Curso nuevo")
                .putExtra("gcm.notification.body", "Inscripciones abiertas")
                .putExtra("gftu_notification_url", "https://www.sitio-club.example/cursos"));
        assertEquals(1, shown().length);
        // Replays the intent saved in the notification's content PendingIntent, as a tap would.
        Intent tap = shadowOf(shown()[0].contentIntent).getSavedIntent();
        Activity main = App.start(tap);
        Activity portal = App.follow(main);
        assertEquals("https://www.sitio-club.example/cursos", shadowOf(App.webView(portal)).getLastLoadedUrl());
        // Opening the notice marks its inbox entry as read.
        assertTrue(PushInboxStore.list(app).get(0).read);
    }
}
