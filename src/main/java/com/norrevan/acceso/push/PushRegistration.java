/*
 * Obtains a Firebase messaging token once the user has enabled notifications, permission is
 * granted and Firebase is configured, and stores it through PushNotifications. A token already
 * stored skips straight to account syncing. Otherwise a static flag keeps at most one token
 * request in flight, and its result is dropped if notifications were turned off or the
 * registration generation changed in the meantime. On success the saved topic choices are
 * subscribed again before the account link is synced.
 */
package com.norrevan.acceso.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public final class PushRegistration {
  /**
   * Guarded by the class lock; it is set when a token request starts and cleared first thing in
   * that request's callback.
   */
  private static boolean registering;

  private PushRegistration() {}

  public static synchronized void ensureRegistered(final Context context) {
    // Preferences and the pending callback use the application context, so the task does not hold
    // the calling activity.
    final Context appContext = context.getApplicationContext();
    final SharedPreferences prefs = PushNotifications.preferences(appContext);
    if (registering
        || !prefs.getBoolean("enabled", false)
        || !PushNotifications.permissionGranted(appContext)
        || !PushNotifications.configured(appContext)) {
      return;
    }

    String cached = prefs.getString("token", "");
    if (!cached.isEmpty()) {
      PushAccountLink.ensureSynced(appContext);
      return;
    }

    registering = true;
    // A change of generation while the request is pending means it has been superseded.
    final long generation = prefs.getLong("registration_generation", 0L);
    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
      public void onComplete(Task<String> task) {
        synchronized (PushRegistration.class) {
          registering = false;
        }
        if (!prefs.getBoolean("enabled", false)
            || generation != prefs.getLong("registration_generation", 0L)) {
          if (!prefs.getBoolean("enabled", false)) {
            // If notifications were turned off while the request was pending, the token just
            // issued is deleted instead of saved.
            FirebaseMessaging.getInstance().deleteToken();
          }
          return;
        }
        if (task.isSuccessful() && task.getResult() != null) {
          PushNotifications.saveToken(appContext, task.getResult());
          restoreTopics(appContext);
          PushAccountLink.ensureSynced(appContext);
        } else {
          PushAccountLink.deliveryRegistrationFailed(appContext);
        }
      }
    });
  }

  public static void restoreTopics(Context context) {
    SharedPreferences prefs = PushNotifications.preferences(context);
    // This only subscribes; topics stored as false are not unsubscribed here.
    if (!prefs.getBoolean("enabled", false)) return;
    String[] topics = new String[] {
        "gftu_cursos",
        "gftu_politicas"
    };
    for (String topic : topics) {
      if (prefs.getBoolean(topic, false)) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
      }
    }
  }
}
