/*
 * Finds, downloads and verifies app updates published in a Wix Data collection. check() obtains an
 * OAuth token cached in SharedPreferences, queries the highest active android-stable release, and
 * builds a validated Release; download() saves that release as "pending", fetches the zip over
 * HTTPS while checking every redirect hop, extracts it through UpdateRules, and runs verifyPackage
 * on the result. Both run on a new background thread and post their outcome to the UI thread,
 * dropping it when the activity is finishing or destroyed. The APK is written to the cache path
 * that UpdateProvider serves.
 */
package com.norrevan.acceso;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Updater {
    /**
     * One release row; its constructor throws unless every field is in range and the URL passes
     * requireTrustedDownload, and json keeps the raw data so the release can be stored and
     * rebuilt.
     */
    public static final class Release {
        public final int code;
        public final String name;
        public final String url;
        public final String sha256;
        public final long size;
        public final String notes;
        public final JSONObject json;

        Release(JSONObject data) throws Exception {
            long versionCode = data.getLong("versionCode");
            // Read as a long so a value beyond int range is rejected instead of being wrapped by
            // the cast below.
            if (versionCode <= 0 || versionCode > Integer.MAX_VALUE)
                throw new Exception("Invalid version");
            code = (int) versionCode;
            name = data.getString("versionName");
            url = data.getString("downloadUrl");
            sha256 = data.getString("sha256");
            size = data.getLong("sizeBytes");
            // Notes default to this text only when the key is absent.
            notes = data.optString("notes", "Mejoras de funcionamiento de GFTU.");
            if (name.isEmpty() || name.length() > 64 || notes.length() > 2048
                    || !sha256.matches("[a-fA-F0-9]{64}") || size <= 0
                    || size > UpdateRules.MAX_APK_BYTES) {
                throw new Exception("Invalid release metadata");
            }
            UpdateRules.requireTrustedDownload(url);
            json = data;
        }
    }

    /**
     * error true means the lookup failed; a null release with error false means no newer version
     * was found.
     */
    public interface CheckCallback { void done(Release release, boolean error); }
    public interface DownloadCallback { void done(File apk, boolean error); }

    private static final String CLIENT_ID = "YOUR_WIX_CLIENT_ID";
    private static final String COLLECTION_ID = "GFTU_App_Releases";
    private final Activity activity;
    private final SharedPreferences preferences;

    public Updater(Activity activity) {
        this.activity = activity;
        // The access token, refresh token, expiry and pending release all live in this one private
        // preferences file.
        preferences = activity.getSharedPreferences("gftu_update_channel", Context.MODE_PRIVATE);
    }

    public long installedCode() throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        return version(info);
    }

    public void check(CheckCallback callback) {
        // Each call starts its own thread, so concurrent checks are not merged and may each
        // refresh the token.
        new Thread(new Runnable() {
            @Override public void run() {
                Release found = null;
                boolean failed = false;
                try {
                    JSONObject filter = new JSONObject().put("channel", "android-stable")
                            .put("active", true);
                    // Sorting by versionCode descending with limit 1 returns only the
                    // highest-numbered active stable release.
                    JSONObject query = new JSONObject().put("filter", filter)
                            .put("sort", new JSONArray().put(new JSONObject()
                                    .put("fieldName", "versionCode").put("order", "DESC")))
                            .put("paging", new JSONObject().put("limit", 1));
                    // The token is sent as the Authorization header value exactly as the token
                    // endpoint returned it.
                    JSONArray items = post("https://www.wixapis.com/wix-data/v2/items/query",
                            new JSONObject().put("dataCollectionId", COLLECTION_ID).put("query", query),
                            accessToken()).getJSONArray("dataItems");
                    if (items.length() != 0) {
                        Release candidate = new Release(items.getJSONObject(0).getJSONObject("data"));
                        // A newest release that is not above the installed code leaves found null
                        // without flagging an error.
                        if (UpdateRules.isNewer(installedCode(), candidate.code)) found = candidate;
                    }
                } catch (Exception ignored) {
                    // Network, token, JSON and validation failures all collapse into this one flag
                    // with no detail kept.
                    failed = true;
                }
                final Release value = found;
                final boolean error = failed;
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Checked on the UI thread so the callback never runs for an activity that
                        // is closing.
                        if (!activity.isFinishing() && !activity.isDestroyed()) callback.done(value, error);
                    }
                });
            }
        }, "GFTU-update-check").start();
    }

    /**
     * Returns the stored access token when it outlives now by more than 60 s; otherwise requests a
     * new one, using the refresh token when one is stored or an anonymous grant when none is, and
     * stores the result.
     */
    private String accessToken() throws Exception {
        String access = preferences.getString("access", "");
        // A token expiring 30 s from now fails this margin and is renewed before use.
        if (!access.isEmpty() && preferences.getLong("expires", 0) > System.currentTimeMillis() + 60000)
            return access;
        String refresh = preferences.getString("refresh", "");
        JSONObject request = new JSONObject().put("clientId", CLIENT_ID);
        if (refresh.isEmpty()) request.put("grantType", "anonymous");
        else request.put("grantType", "refresh_token").put("refreshToken", refresh);
        JSONObject response = post("https://www.wixapis.com/oauth2/token", request, null);
        String token = response.getString("access_token");
        preferences.edit()
                .putString("access", token)
                .putString("refresh", response.optString("refresh_token", refresh))
                .putLong("expires", System.currentTimeMillis() + response.getLong("expires_in") * 1000L)
                .apply();
        return token;
    }

    /**
     * Sends the JSON body as a POST, requires HTTP 200, and parses a response body of at most 128
     * KiB into a JSONObject.
     */
    private JSONObject post(String address, JSONObject body, String authorization) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(3500);
            connection.setReadTimeout(5000);
            // Redirects are not followed, so any 3xx status fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (authorization != null) connection.setRequestProperty("Authorization", authorization);
            connection.setDoOutput(true);
            byte[] data = body.toString().getBytes("UTF-8");
            // Declares the exact body length so the request is streamed with a Content-Length
            // header.
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                throw new Exception("Update service unavailable");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // 131072 bytes is 128 KiB; the check runs before writing, so an oversized body
                    // throws instead of being buffered.
                    if (output.size() + read > 131072) throw new Exception("Oversized response");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    public File apkFile() {
        return new File(activity.getCacheDir(), "gftu-update.apk");
    }

    public Release pendingRelease() {
        // Rebuilding through the Release constructor repeats every validation; an empty or invalid
        // stored value yields null.
        try { return new Release(new JSONObject(preferences.getString("pending", ""))); }
        catch (Exception ignored) { return null; }
    }

    public void download(Release release, DownloadCallback callback) {
        // The release is saved as pending before the download starts and stays stored even if the
        // download fails.
        preferences.edit().putString("pending", release.json.toString()).apply();
        new Thread(new Runnable() {
            @Override public void run() {
                File result = null;
                boolean failed = false;
                try {
                    String address = release.url;
                    // Redirects are followed by hand so every hop is checked against the trusted hosts
                    for (int redirect = 0; redirect <= 5; redirect++) {
                        UpdateRules.requireTrustedDownload(address);
                        HttpsURLConnection connection =
                                (HttpsURLConnection) new URL(address).openConnection();
                        try {
                            connection.setInstanceFollowRedirects(false);
                            connection.setConnectTimeout(5000);
                            connection.setReadTimeout(10000);
                            int status = connection.getResponseCode();
                            if (status == HttpsURLConnection.HTTP_MOVED_PERM
                                    || status == HttpsURLConnection.HTTP_MOVED_TEMP
                                    || status == HttpsURLConnection.HTTP_SEE_OTHER
                                    || status == 307 || status == 308) {
                                // The Location header is resolved against the current address, so
                                // relative redirects work, and the next pass checks the resolved
                                // URL.
                                address = new URL(new URL(address),
                                        connection.getHeaderField("Location")).toString();
                            } else {
                                if (status != HttpsURLConnection.HTTP_OK)
                                    throw new Exception("Download unavailable");
                                try (InputStream wrapped = connection.getInputStream()) {
                                    result = UpdateRules.extractVerified(
                                            wrapped, apkFile(), release.size, release.sha256);
                                }
                                // Extraction already checked size and hash; this adds the
                                // package-manager identity and signature checks.
                                verifyPackage(result, release);
                                break;
                            }
                        } finally {
                            connection.disconnect();
                        }
                        // At most six requests are made, so a sixth redirect response ends the
                        // loop with an error.
                        if (redirect == 5) throw new Exception("Too many redirects");
                    }
                } catch (Exception ignored) {
                    // Any failure deletes whatever APK sits in the cache, so UpdateProvider then
                    // reports no update ready.
                    apkFile().delete();
                    result = null;
                    failed = true;
                }
                final File value = result;
                final boolean error = failed;
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (!activity.isFinishing() && !activity.isDestroyed()) callback.done(value, error);
                    }
                });
            }
        }, "GFTU-update-download").start();
    }

    /**
     * Re-hashes the file, then requires the same package name, a version code equal to
     * release.code and above the installed one, and an identical set of signing certificates;
     * throws otherwise.
     */
    public void verifyPackage(File apk, Release release) throws Exception {
        // A null release or a file whose length differs from the declared size fails before any
        // hashing.
        if (release == null || !apk.isFile() || apk.length() != release.size)
            throw new Exception("Missing APK");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[16384];
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        if (!UpdateRules.hex(digest.digest()).equalsIgnoreCase(release.sha256))
            throw new Exception("APK changed");
        PackageManager packages = activity.getPackageManager();
        // API 28 and later use signing certificates; older versions fall back to the legacy
        // signatures flag.
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), flags);
        PackageInfo candidate = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (candidate == null || !installed.packageName.equals(candidate.packageName)
                || version(candidate) != release.code
                || !UpdateRules.isNewer(version(installed), version(candidate))
                || !signers(installed).equals(signers(candidate))) {
            throw new Exception("Unexpected APK identity");
        }
    }

    private long version(PackageInfo info) {
        // API 28 and later read the full long version code; older versions only have the int
        // versionCode.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    private Set<String> signers(PackageInfo info) throws Exception {
        // Falls back to info.signatures when signingInfo is null even on API 28 or later.
        Signature[] signatures = Build.VERSION.SDK_INT >= 28 && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        // No signatures at all is treated as an error rather than as an empty, matching set.
        if (signatures == null || signatures.length == 0) throw new Exception("Unsigned APK");
        Set<String> result = new HashSet<>();
        for (Signature signature : signatures)
            result.add(UpdateRules.hex(MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())));
        return result;
    }
}
