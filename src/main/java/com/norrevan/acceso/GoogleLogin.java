/*
 * Runs a two-phase browser sign-in through Wix headless OAuth with Google as the identity
 * provider, doing network work on background threads and handing each outcome back on the UI
 * thread. prepare starts a push login generation, saves a fresh state and PKCE verifier through
 * PendingGoogleLogin, gets an anonymous token, and asks the redirect-session endpoint for an
 * authorize URL. complete must follow prepare and receives the URL the browser returns. It checks
 * that URL against the saved record, exchanges the code for tokens, obtains a session-cookie URL
 * and passes the grant to PushAccountLink. Every failure yields a null URL, and diagnostic records
 * the last stage reached.
 */
package com.norrevan.acceso;

import android.app.Activity;

import com.norrevan.acceso.push.PushAccountLink;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class GoogleLogin {
    /**
     * sessionUrl is null whenever a step fails, and cancelled is true only when the provider
     * reported access_denied or user_cancelled.
     */
    public interface Callback { void done(String sessionUrl, boolean cancelled); }

    private static final String CLIENT_ID = "YOUR_WIX_CLIENT_ID";
    private static final String REDIRECT_API = "https://www.wixapis.com/headless/v1/redirect-session";
    private final Activity activity;
    private final PendingGoogleLogin pending;
    /**
     * Stage marker from G1 to G5, updated as each thread passes its steps; because exceptions are
     * swallowed, diagnostic() is the only trace of how far the last attempt got.
     */
    private String diagnostic = "";

    public GoogleLogin(Activity activity) {
        this.activity = activity;
        pending = new PendingGoogleLogin(activity);
    }

    public String diagnostic() { return diagnostic; }

    /**
     * The callback runs on the UI thread, and only while the activity is alive; url is null if any
     * step throws.
     */
    public void prepare(Callback callback) {
        new Thread(new Runnable() { @Override public void run() {
            diagnostic = "G1";
            String url = null;
            try {
                // The generation is stored with the pending record so complete can return it to
                // PushAccountLink.onAuthenticated.
                long generation = PushAccountLink.beginLogin(activity);
                // state lets parseCallback reject callbacks this attempt did not start, and
                // verifier is the PKCE secret; 32 bytes encode to 43 characters and 64 bytes to
                // 86.
                String state = GoogleLoginRules.randomSecret(32);
                String verifier = GoogleLoginRules.randomSecret(64);
                JSONObject expected = new JSONObject()
                    .put("state", state).put("verifier", verifier)
                    .put("created", System.currentTimeMillis())
                    .put("pushGeneration", generation);
                // Saved before any network call so the record exists when the browser returns;
                // created feeds the ten-minute freshness check.
                pending.save(expected);
                JSONObject anonymous = post(
                    "https://www.wixapis.com/oauth2/token",
                    new JSONObject().put("clientId", CLIENT_ID).put("grantType", "anonymous"),
                    null);
                diagnostic = "G2";
                // Only the SHA-256 challenge leaves the device here, while the verifier waits in
                // the pending record for the code exchange; fragment mode returns code and state
                // after '#', which parseCallback reads.
                JSONObject authRequest = new JSONObject()
                    .put("redirectUri", GoogleLoginRules.REDIRECT_URI)
                    .put("clientId", CLIENT_ID)
                    .put("codeChallenge", GoogleLoginRules.challenge(verifier))
                    .put("codeChallengeMethod", "S256").put("responseMode", "fragment")
                    .put("responseType", "code").put("scope", "offline_access")
                    .put("state", state)
                    .put("idp", "YOUR_WIX_GOOGLE_IDP_ID");
                JSONObject requestBody = new JSONObject()
                    .put("auth", new JSONObject().put("authRequest", authRequest))
                    .put("preferences", new JSONObject().put("additionalQueryParameters",
                        new JSONObject().put("lang", "es")));
                JSONObject response = post(REDIRECT_API, requestBody,
                    anonymous.getString("access_token"));
                url = response.getJSONObject("redirectSession").getString("fullUrl");
                // The browser is only sent to an https URL on the expected site hosts at the
                // authorize path; anything else throws and becomes a null URL.
                GoogleLoginRules.requireSiteUrl(url, "/_api/oauth2/authorize");
            } catch (Exception ignored) { url = null; }
            deliver(callback, url, false);
        }}, "Acceso-Google-prepare").start();
    }

    public void complete(String returnedUrl, Callback callback) {
        new Thread(new Runnable() { @Override public void run() {
            diagnostic = "G3";
            String url = null;
            boolean cancelled = false;
            try {
                JSONObject expected = pending.take(returnedUrl);
                // A record that is too old, or whose created time is later than now, throws and
                // ends as a plain failure rather than a cancellation.
                if (!GoogleLoginRules.requestIsFresh(System.currentTimeMillis(),
                    expected.getLong("created"))) throw new Exception("Expired login");
                GoogleLoginRules.Callback result = GoogleLoginRules.parseCallback(
                    returnedUrl, expected.getString("state"));
                // An error result skips the token exchange, so url stays null and cancelled
                // reports whether the user declined.
                if (result.error != null) {
                    cancelled = "access_denied".equals(result.error)
                        || "user_cancelled".equals(result.error);
                } else {
                    diagnostic = "G4";
                    // codeVerifier must hash to the challenge sent in prepare, which ties this
                    // code to the device that started the login.
                    JSONObject codeExchange = new JSONObject()
                        .put("clientId", CLIENT_ID).put("grantType", "authorization_code")
                        .put("redirectUri", GoogleLoginRules.REDIRECT_URI)
                        .put("code", result.code)
                        .put("codeVerifier", expected.getString("verifier"));
                    JSONObject grant = post("https://www.wixapis.com/oauth2/token",
                        codeExchange, null);
                    diagnostic = "G5";
                    // The empty login object requests a redirect session for the signed-in user,
                    // and the returned URL must point at the session-cookie path.
                    JSONObject response = post(REDIRECT_API,
                        new JSONObject().put("login", new JSONObject()),
                        grant.getString("access_token"));
                    url = response.getJSONObject("redirectSession").getString("fullUrl");
                    GoogleLoginRules.requireSiteUrl(url,
                        "/_api/iam/cookie/v1/createSessionCookie");
                    // Reached only after the URL check passes; optLong yields -1 when the record
                    // has no pushGeneration.
                    PushAccountLink.onAuthenticated(activity, grant,
                        expected.optLong("pushGeneration", -1));
                }
            } catch (Exception ignored) { url = null; }
            deliver(callback, url, cancelled);
        }}, "Acceso-Google-return").start();
    }

    /**
     * If the activity is finishing or destroyed, the result is dropped instead of touching a dead
     * UI.
     */
    private void deliver(final Callback callback, final String url, final boolean cancelled) {
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            if (!activity.isFinishing() && !activity.isDestroyed()) callback.done(url, cancelled);
        }});
    }

    /**
     * Sends body as JSON and returns the parsed reply; any status other than 200 throws, and
     * redirects are not followed, so a 3xx reply also fails.
     */
    private JSONObject post(String endpoint, JSONObject body, String bearerToken)
        throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/json");
            if (bearerToken != null) {
                connection.setRequestProperty("Authorization", bearerToken);
            }
            byte[] payload = body.toString().getBytes("UTF-8");
            // Fixed-length mode sets Content-Length and streams the payload without buffering it
            // again.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            if (connection.getResponseCode() != 200) throw new Exception("Wix login request failed");
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Cap the response size read into memory
                    if (output.size() + read > 128 * 1024) throw new Exception("Login response limit");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
}
