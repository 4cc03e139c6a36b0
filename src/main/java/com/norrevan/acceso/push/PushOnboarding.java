/*
 * Decides, before the app's entry continues, whether to ask for notification consent, and holds
 * the caller's continuation until that decision ends. beforeEntry gathers the stored choices, the
 * permission state, the rationale flag and whether the intent is a Google login callback. It then
 * lets PushConsentRules.action pick one path: record acceptance at once, show the system
 * permission request, show an in-app dialog, or just continue. The system request finishes through
 * permissionResult, which the activity must forward to this class, while the dialog's buttons and
 * cancel finish directly. Every path ends in proceed, which runs the continuation at most once.
 */
package com.norrevan.acceso.push;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.norrevan.acceso.GoogleLoginRules;

public final class PushOnboarding {
  /**
   * Request code that lets permissionResult claim only the result of its own permission request.
   */
  private static final int REQUEST = 631;
  private final Activity activity;
  private final SharedPreferences preferences;
  /**
   * Replaced on every beforeEntry call, even while a prompt is open, so the most recent caller's
   * continuation is the one that runs when the prompt ends.
   */
  private Runnable continuation;
  /**
   * True from the moment a prompt is shown until proceed; while it is set, beforeEntry only swaps
   * the continuation and never opens a second prompt.
   */
  private boolean asking;

  public PushOnboarding(Activity activity) {
    this.activity = activity;
    preferences = PushNotifications.preferences(activity);
  }

  public void beforeEntry(Intent intent, Runnable continuation) {
    this.continuation = continuation;
    if (asking) return;
    if (!PushNotifications.configured(activity)) {
      proceed();
      return;
    }
    boolean seen = preferences.getBoolean("onboarding_seen", false);
    boolean recorded = preferences.contains("enabled");
    boolean enabled = preferences.getBoolean("enabled", false);
    boolean granted = PushNotifications.permissionGranted(activity);
    // The rationale check is skipped below API 33 (TIRAMISU), where POST_NOTIFICATIONS is not a
    // runtime permission.
    boolean rationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
    boolean callback = GoogleLoginRules.isCallback(intent.getDataString());
    int action = PushConsentRules.action(Build.VERSION.SDK_INT, seen, recorded, enabled,
        granted, rationale, callback);
    if (action == 1) {
      // An existing enabled choice is only registered again, while a missing or false one is
      // recorded as acceptance.
      if (!enabled) accept();
      else PushRegistration.ensureRegistered(activity);
      proceed();
    } else if (action == 2) {
      asking = true;
      // The prompt is marked as seen before it appears, so the flag stays set even if the user
      // never answers.
      preferences.edit().putBoolean("onboarding_seen", true).apply();
      activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST);
    } else if (action == 3) {
      asking = true;
      preferences.edit().putBoolean("onboarding_seen", true).apply();
      new AlertDialog.Builder(activity)
          .setTitle("Avisos de Portal")
          .setMessage("¿Querés recibir avisos de cursos, novedades y tus certificados cuando estén disponibles?")
          .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              accept();
              proceed();
            }
          })
          .setNegativeButton("Ahora no", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              decline();
              proceed();
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Dismissing the dialog without pressing a button counts as declining.
            public void onCancel(DialogInterface dialog) {
              decline();
              proceed();
            }
          }).show();
    } else {
      proceed();
    }
  }

  public boolean permissionResult(int request, int[] results) {
    if (request != REQUEST) return false;
    // An empty results array, which the platform delivers when the request is interrupted, counts
    // as a decline.
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) accept();
    else decline();
    proceed();
    return true;
  }

  private void accept() {
    // Topics are only switched on by default the first time a decision is recorded.
    boolean firstDecision = !preferences.contains("enabled");
    SharedPreferences.Editor editor = preferences.edit()
        .putBoolean("onboarding_seen", true)
        .putBoolean("enabled", true);
    // Example: after an earlier decline, enabled is false but present, so accept turns enabled on
    // and leaves both topic flags as they were.
    if (firstDecision) {
      editor.putBoolean("gftu_cursos", true)
          .putBoolean("gftu_politicas", true);
    }
    editor.apply();
    // Registration reads enabled from preferences, so it comes after the edit; apply updates the
    // in-memory values at once.
    PushRegistration.ensureRegistered(activity);
  }

  private void decline() {
    preferences.edit()
        .putBoolean("onboarding_seen", true)
        .putBoolean("enabled", false)
        .apply();
  }

  private void proceed() {
    asking = false;
    // The continuation is read and cleared before it runs, so a nested beforeEntry call starts
    // fresh and the same runnable cannot run twice.
    Runnable run = continuation;
    continuation = null;
    // If the activity is finishing or destroyed, the continuation is dropped without running.
    if (run != null && !activity.isFinishing() && !activity.isDestroyed()) run.run();
  }
}
