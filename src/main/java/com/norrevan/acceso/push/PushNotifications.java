package com.norrevan.acceso.push;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.norrevan.acceso.MainActivity;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

import org.json.JSONArray;

/** Channel, token and notification presentation management. */
public final class PushNotifications {
    public static final String CHANNEL = "gftu_novedades";
    public static final String PREFS = "gftu_push";

    private PushNotifications() {}

    public static SharedPreferences preferences(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean configured(Context c) {
        try {
            // Firebase is initialized on demand; any failure means push is unavailable.
            if (!FirebaseApp.getApps(c).isEmpty()) return true;
            return FirebaseApp.initializeApp(c) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void createChannels(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    "Novedades de GFTU", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Cursos, políticas y pruebas de notificaciones de GFTU.");
            c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
    }

    /**
     * Returns false if POST_NOTIFICATIONS is denied on API 33+, if app notifications are off on
     * API 24+, or if the channel is blocked on API 26+. A channel that does not exist yet does not
     * block.
     */
    public static boolean permissionGranted(Context c) {
        if (Build.VERSION.SDK_INT >= 33 &&
                c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 24 && !nm.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = nm.getNotificationChannel(CHANNEL);
            if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        }
        return true;
    }

    public static void saveToken(Context c, String token) {
        if (token != null && !token.isEmpty()) preferences(c).edit().putString("token", token).apply();
    }

    /** Records one certificate event hash; returns false for replays.
     *  Keeps only the latest 256 hashes. */
    public static synchronized boolean claimCertificateEvent(Context c, String hash) {
        // Only 64 lowercase hex characters are accepted. Anything else is refused, as if it were a
        // replay.
        if (hash == null || !hash.matches("[a-f0-9]{64}")) return false;
        try {
            SharedPreferences p = preferences(c);
            JSONArray old = new JSONArray(p.getString("certificate_events", "[]"));
            for (int i = 0; i < old.length(); i++) if (hash.equals(old.getString(i))) return false;
            JSONArray next = new JSONArray();
            // Keeps the newest 255 old hashes plus the new one, for 256 in total. A hash that has
            // fallen out of this window is accepted again.
            for (int i = Math.max(0, old.length() - 255); i < old.length(); i++)
                next.put(old.getString(i));
            next.put(hash);
            // Returns the commit result, so a failed write reports the event as not claimed.
            return p.edit().putString("certificate_events", next.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    /**
     * For notifications with no recipient, which are stored as broadcasts with generation 0.
     */
    public static void show(Context c, String title, String body, String url, String id, boolean local) {
        show(c, title, body, url, id, local, "", 0);
    }

    public static void show(Context c, String title, String body, String url, String id,
                            boolean local, String recipient, long generation) {
        // The channel is created before the permission check, because that check reads the
        // channel's importance.
        createChannels(c);
        if (!permissionGranted(c)) return;
        // Local notifications are shown even when push is disabled.
        if (!local && !preferences(c).getBoolean("enabled", false)) return;
        // A null id gets a random UUID, so such notifications are never deduplicated in the inbox.
        String stableId = id == null ? UUID.randomUUID().toString() : id;
        // Only pushed notifications are stored in the inbox.
        if (!local) PushInboxStore.receive(c, stableId, title, body, url, recipient, generation);
        // The data URI is unique per id, so intents for different ids stay distinct even if their
        // hashCode request codes collide.
        Intent open = new Intent(c, MainActivity.class)
                .setData(Uri.parse("gftuacceso://notification/" + Uri.encode(stableId)))
                .putExtra(PushRules.OPEN_URL, PushRules.safeDestination(url))
                .putExtra(PushInboxStore.OPEN_ID, stableId)
                .putExtra(PushInboxStore.RECIPIENT, recipient)
                .putExtra(PushInboxStore.GENERATION, generation)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
        // request code and data.
        PendingIntent pi = PendingIntent.getActivity(c, stableId.hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, CHANNEL) :
                new Notification.Builder(c);
        // getIdentifier returns 0 when the drawable does not exist.
        int small = c.getResources().getIdentifier("ic_stat_gftu", "drawable", c.getPackageName());
        int icon = c.getResources().getIdentifier("escudo", "drawable", c.getPackageName());
        String safeTitle = PushRules.safeText(title, "GFTU", 100);
        String safeBody = PushRules.safeText(body, "Tenés una novedad en GFTU.", 500);
        b.setSmallIcon(small)
                .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), icon))
                .setColor(0xffb1d383)
                .setContentTitle(safeTitle)
                .setContentText(safeBody)
                .setStyle(new Notification.BigTextStyle().bigText(safeBody))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true).setContentIntent(pi).setCategory(Notification.CATEGORY_MESSAGE);
        if (Build.VERSION.SDK_INT < 26) b.setDefaults(Notification.DEFAULT_ALL);
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(stableId.hashCode(), b.build());
        // Only pushed notifications update last_received.
        if (!local) preferences(c).edit().putLong("last_received", System.currentTimeMillis()).apply();
    }
}
