package com.norrevan.acceso;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** The one sign-in in progress, kept in private preferences until its callback takes it. */
final class PendingGoogleLogin {
    private static final String KEY = "pending";
    private final SharedPreferences preferences;

    PendingGoogleLogin(Activity activity) {
        preferences = activity.getSharedPreferences("gftu_google_login", Context.MODE_PRIVATE);
    }

    synchronized void save(JSONObject expected) {
        preferences.edit().putString(KEY, expected.toString()).commit();
    }

    /** Refuses anything but the callback; the stored login is removed, so a callback works once. */
    synchronized JSONObject take(String returnedUrl) throws Exception {
        if (!GoogleLoginRules.isCallback(returnedUrl)) throw new Exception("Not a login callback");
        String stored = preferences.getString(KEY, null);
        if (stored == null) throw new Exception("No pending login");
        preferences.edit().remove(KEY).commit();
        return new JSONObject(stored);
    }
}
