/*
 * Links this phone's push token to the signed-in member, so that private notices (certificates,
 * course changes) reach only that member. Each sign-in gets a generation; a notice carries the
 * recipient key and generation of the binding it was sent to, and a sign-out moves the generation
 * on, so notices for an older binding are refused. The binding (token, recipient, generation) is
 * saved in the Wix Data collection GFTU_Push_Devices with the member's own access token.
 */
package com.norrevan.acceso.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.norrevan.acceso.UpdateRules;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class PushAccountLink {
    private static final String CLIENT_ID = "YOUR_WIX_CLIENT_ID";
    private static final String BRIDGE = "GFTUAccount";
    /** Keeps one sync in flight, started from a screen, at most once a minute. */
    private static final AppActivityRules SYNC = new AppActivityRules();

    private PushAccountLink() {}

    /** Reserves the generation that the sign-in now starting will bind. */
    public static synchronized long beginLogin(Context c) {
        SharedPreferences p = PushNotifications.preferences(c);
        long next = nextGeneration(p);
        p.edit().putLong("account_reserved", next).commit();
        return next;
    }

    public static void onAuthenticated(Activity activity, JSONObject grant, long generation) throws Exception {
        SharedPreferences p = PushNotifications.preferences(activity);
        // Only the last sign-in started may bind; an older one was superseded.
        if (generation != p.getLong("account_reserved", 0L)) throw new Exception("Stale login");
        JSONObject member = request("https://www.wixapis.com/members/v1/members/my", null,
                grant.getString("access_token")).getJSONObject("member");
        String recipient = PushIdentityRules.recipientKey(member.optString("loginEmail"));
        if (recipient.isEmpty()) throw new Exception("Member without email");
        synchronized (PushAccountLink.class) {
            p.edit().putString("recipient_key", recipient).putLong("account_generation", generation)
                    .putString("account_refresh", grant.getString("refresh_token"))
                    .remove("account_error").commit();
        }
        ensureSynced(activity);
    }

    public static void ensureSynced(Context context) {
        final SharedPreferences p = PushNotifications.preferences(context);
        final String token = p.getString("token", "");
        final String recipient = p.getString("recipient_key", "");
        final long generation = p.getLong("account_generation", 0L);
        final String binding = binding(p);
        if (!p.getBoolean("enabled", false) || token.isEmpty() || recipient.isEmpty()
                || binding.equals(p.getString("account_synced", ""))) return;
        synchronized (SYNC) {
            SYNC.setForeground(context instanceof Activity);
            if (!SYNC.begin(SystemClock.elapsedRealtime())) return;
        }
        new Thread(() -> {
            try {
                JSONObject grant = request("https://www.wixapis.com/oauth2/token", new JSONObject()
                        .put("clientId", CLIENT_ID).put("grantType", "refresh_token")
                        .put("refreshToken", p.getString("account_refresh", "")), null);
                String id = UpdateRules.hex(MessageDigest.getInstance("SHA-256")
                        .digest(token.getBytes(StandardCharsets.UTF_8)));
                JSONObject data = new JSONObject().put("_id", id).put("token", token)
                        .put("recipientKey", recipient).put("generation", generation);
                request("https://www.wixapis.com/wix-data/v2/items/save", new JSONObject()
                        .put("dataCollectionId", "GFTU_Push_Devices")
                        .put("dataItem", new JSONObject().put("id", id).put("data", data)),
                        grant.getString("access_token"));
                synchronized (PushAccountLink.class) {
                    // A binding that changed meanwhile is synced by a later call.
                    if (binding.equals(binding(p))) p.edit().putString("account_synced", binding)
                            .putString("account_refresh", grant.optString("refresh_token", p.getString("account_refresh", "")))
                            .remove("account_error").commit();
                }
            } catch (Exception error) {
                p.edit().putBoolean("account_error", true).commit();
            } finally {
                SYNC.finish();
            }
        }, "GFTU-push-link").start();
    }

    public static void deliveryRegistrationFailed(Context c) {
        PushNotifications.preferences(c).edit().putBoolean("account_error", true).apply();
    }

    public static String accountStatus(Context c) {
        SharedPreferences p = PushNotifications.preferences(c);
        if (p.getString("recipient_key", "").isEmpty())
            return "Cuenta sin vincular: ingresá con Google para recibir tus avisos privados.";
        if (p.getBoolean("account_error", false))
            return "No pudimos vincular este celular con tu cuenta. Lo volveremos a intentar.";
        if (binding(p).equals(p.getString("account_synced", "")))
            return "Cuenta vinculada: tus avisos privados llegan a este celular.";
        return "Vinculando este celular con tu cuenta…";
    }

    /** Sign-out: notices for the old binding no longer match, and its private inbox goes. */
    public static synchronized void clearAccount(Context c) {
        SharedPreferences p = PushNotifications.preferences(c);
        p.edit().putLong("account_generation", nextGeneration(p)).remove("recipient_key").remove("account_refresh")
                .remove("account_synced").remove("account_error").commit();
        PushInboxStore.clearPrivate(c);
    }

    public static void attachLogoutBridge(WebView view, final Activity activity) {
        view.addJavascriptInterface(new Object() {
            @JavascriptInterface public void signedOut() {
                activity.runOnUiThread(() -> clearAccount(activity));
            }
        }, BRIDGE);
    }

    // Tells the app when the member taps one of the site's sign-out buttons.
    public static void installLogoutDetector(WebView view) {
        // Same shape as ClassicActivity's Google click handler: once per document, trusted clicks
        // only, walking the event path. The click itself goes on to the site.
        view.evaluateJavascript("(function(){if(window.__gftuLogout)return;window.__gftuLogout=true;document.addEventListener('click',function(e){if(!e.isTrusted||!window." + BRIDGE + ")return;var path=e.composedPath?e.composedPath():[],n=e.target;if(!path.length){while(n){path.push(n);n=n.parentElement;}}for(var i=0;i<path.length;i++){var b=path[i];if(!b||!b.getAttribute)continue;var role=b.getAttribute('role'),tag=(b.tagName||'').toLowerCase();if(tag!=='button'&&tag!=='a'&&role!=='button')continue;var label=(b.getAttribute('aria-label')||b.innerText||'').toLowerCase();if(/log.?out|sign.?out|cerrar sesi|salir/.test(label)){window." + BRIDGE + ".signedOut();return;}}},true);})();", null);
    }

    /** Past both the bound generation and the last one reserved. */
    private static long nextGeneration(SharedPreferences p) {
        return Math.max(p.getLong("account_generation", 0L), p.getLong("account_reserved", 0L)) + 1;
    }

    private static String binding(SharedPreferences p) {
        return p.getString("token", "") + "|" + p.getString("recipient_key", "") + "|"
                + p.getLong("account_generation", 0L);
    }

    /** GET without a body, POST with one; anything but 200 throws. */
    private static JSONObject request(String address, JSONObject body, String authorization) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(false);
            if (authorization != null) connection.setRequestProperty("Authorization", authorization);
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            }
            if (connection.getResponseCode() != 200) throw new Exception("Wix request failed");
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (output.size() + read > 128 * 1024) throw new Exception("Oversized response");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }
}
