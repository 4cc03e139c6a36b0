/*
 * Settings screen, built in code, where the user turns notifications on and off, picks the two
 * topics, copies the device token for a test send and raises a local test notice. All state lives
 * in the push shared preferences: actions write to them and render redraws every control from
 * them. While the activity is resumed, a preference listener re-renders when account or token keys
 * change. Before a permission request, the screen records which action asked for it, so
 * onRequestPermissionsResult can resume that action after a grant. disable bumps the registration
 * generation, which makes PushRegistration drop any token request still pending.
 */
package com.norrevan.acceso.push;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public final class PushSettingsActivity extends Activity {
  /**
   * Request code that onRequestPermissionsResult checks before resuming an action.
   */
  private static final int PERMISSION = 630;
  private SharedPreferences preferences;
  private TextView status;
  private TextView accountStatus;
  private Button enable;
  private Button copy;
  private Switch courses;
  private Switch policies;
  /**
   * True while activate's token request is pending; render returns early during that time, so the
   * progress text stays on screen.
   */
  private boolean busy;
  // Set while render() updates the switches so their listeners ignore the change.
  private boolean rendering;
  /**
   * Action to resume after the permission request: 1 for activate, 2 for localNotice, 0 for none.
   */
  private int permissionAction;

  private final SharedPreferences.OnSharedPreferenceChangeListener accountListener =
      new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences changed, String key) {
          // Only account_* keys, recipient_key and token matter here; a null key is ignored.
          if (key == null || !(key.startsWith("account_") || key.equals("recipient_key") || key.equals("token"))) return;
          // render touches views, so it is posted to the UI thread.
          runOnUiThread(new Runnable() {
            public void run() { render(); }
          });
        }
      };

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(0xFF111A1D);
    getWindow().setNavigationBarColor(0xFF111A1D);
    preferences = PushNotifications.preferences(this);
    PushNotifications.createChannels(this);

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(24), dp(44), dp(24), dp(32));
    layout.setBackgroundColor(0xFF111A1D);
    layout.addView(text("Notificaciones Portal", 25));
    String version = "";
    // If the package lookup fails, the version stays empty and the label shows no number.
    try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
    layout.addView(text("Versión " + version, 14));
    layout.addView(text("Elegí qué avisos querés recibir en este celular.", 17));
    status = text("Comprobando…", 16);
    layout.addView(status);
    accountStatus = text(PushAccountLink.accountStatus(this), 16);
    layout.addView(accountStatus);

    enable = new Button(this);
    enable.setText("Activar notificaciones");
    enable.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View ignored) { activate(); }
    });
    layout.addView(enable);

    courses = topicSwitch("Avisos de cursos nuevos", "gftu_cursos");
    layout.addView(courses);
    policies = topicSwitch("Cambios de políticas", "gftu_politicas");
    layout.addView(policies);

    Button settings = new Button(this);
    settings.setText("Permisos en Android");
    settings.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View ignored) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getPackageName()));
        startActivity(intent);
      }
    });
    layout.addView(settings);

    layout.addView(text("Prueba en este teléfono", 21));
    layout.addView(text(
        "El identificador permite enviarte una prueba desde Firebase. Compartilo solo para esta prueba.",
        15));
    copy = new Button(this);
    copy.setText("Copiar identificador de prueba");
    copy.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View ignored) {
        // Nothing is copied until a token has been stored.
        String token = preferences.getString("token", "");
        if (token.isEmpty()) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Portal · prueba de notificaciones", token));
        Toast.makeText(PushSettingsActivity.this, "Identificador copiado", Toast.LENGTH_SHORT).show();
      }
    });
    layout.addView(copy);

    Button local = new Button(this);
    local.setText("Probar aviso local");
    local.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View ignored) { localNotice(); }
    });
    layout.addView(local);

    Button disable = new Button(this);
    disable.setText("Desactivar avisos de Portal");
    disable.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View ignored) { disable(); }
    });
    layout.addView(disable);

    Button back = new Button(this);
    back.setText("Volver a Portal");
    back.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View ignored) { finish(); }
    });
    layout.addView(back);

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.addView(layout);
    setContentView(scroll);
    // The first render runs only after every view exists; render does nothing while status is
    // still null.
    render();
  }

  private Switch topicSwitch(String label, final String topic) {
    Switch item = new Switch(this);
    item.setText(label);
    item.setTextColor(Color.WHITE);
    item.setPadding(0, dp(14), 0, dp(14));
    item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(final CompoundButton button, final boolean checked) {
        // setChecked calls from render also fire this listener, and the rendering flag stops them
        // from sending Firebase requests.
        if (rendering || !PushRules.permittedTopic(topic)) return;
        // Without an enabled, configured setup nothing is sent, and render moves the switch back
        // to its stored value.
        if (!preferences.getBoolean("enabled", false) || !PushNotifications.configured(PushSettingsActivity.this)) {
          render();
          return;
        }
        // The switch stays disabled until Firebase answers, so a second toggle cannot overlap the
        // request; render enables it again.
        button.setEnabled(false);
        Task<Void> operation = checked
            ? FirebaseMessaging.getInstance().subscribeToTopic(topic)
            : FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        operation.addOnCompleteListener(PushSettingsActivity.this, new OnCompleteListener<Void>() {
          @Override public void onComplete(Task<Void> result) {
            // The stored choice changes only after Firebase confirms it; on failure render puts
            // the switch back from preferences.
            if (result.isSuccessful()) preferences.edit().putBoolean(topic, checked).apply();
            else Toast.makeText(PushSettingsActivity.this,
                "No pudimos guardar el cambio. Revisá tu conexión.", Toast.LENGTH_LONG).show();
            render();
          }
        });
      }
    });
    return item;
  }

  private void activate() {
    if (busy) return;
    if (!PushNotifications.configured(this)) {
      render();
      return;
    }
    if (!PushNotifications.permissionGranted(this)) {
      // After a grant, onRequestPermissionsResult calls activate again, this time with the
      // permission in place.
      requestNoticePermission(1);
      return;
    }
    preferences.edit().putBoolean("onboarding_seen", true).apply();
    // busy blocks repeat taps and keeps render from overwriting the progress text.
    busy = true;
    enable.setEnabled(false);
    status.setText("Conectando las notificaciones…");
    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this, new OnCompleteListener<String>() {
      @Override public void onComplete(Task<String> result) {
        busy = false;
        if (result.isSuccessful() && result.getResult() != null) {
          // enabled is stored only once a token arrives, so a failed attempt leaves the earlier
          // choice untouched.
          preferences.edit().putBoolean("enabled", true).apply();
          PushNotifications.saveToken(PushSettingsActivity.this, result.getResult());
          PushRegistration.restoreTopics(PushSettingsActivity.this);
          PushAccountLink.ensureSynced(PushSettingsActivity.this);
          render();
        } else {
          // On failure, auto-init is turned back off and the error text is set directly; render is
          // not called, so the message stays until the next render, such as on resume.
          FirebaseMessaging.getInstance().setAutoInitEnabled(false);
          status.setText("No pudimos conectar las notificaciones. Revisá tu conexión y volvé a intentar.");
          enable.setEnabled(true);
        }
      }
    });
  }

  private void localNotice() {
    if (!PushNotifications.permissionGranted(this)) {
      requestNoticePermission(2);
      return;
    }
    PushNotifications.show(this, "Portal · prueba local",
        "Este aviso comprueba los permisos del celular. La prueba push se envía desde Firebase.",
        PushRules.HOME, null, true);
  }

  private void requestNoticePermission(int action) {
    permissionAction = action;
    // On API 33 and later, when the runtime permission is missing, the system request is shown;
    // otherwise a dialog sends the user to Android's settings.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
    } else {
      new AlertDialog.Builder(this)
          .setTitle("Permisos de notificaciones")
          .setMessage("Activá las notificaciones de Portal en los ajustes de Android y volvé a la app.")
          .setPositiveButton("Aceptar", null)
          .show();
    }
  }

  @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
    super.onRequestPermissionsResult(request, names, results);
    if (request == PERMISSION && results.length > 0
        && results[0] == PackageManager.PERMISSION_GRANTED) {
      // The action is cleared before it resumes, so the resumed activate does not find a stale
      // value.
      int action = permissionAction;
      permissionAction = 0;
      if (action == 1) activate();
      else {
        render();
        // render runs first so the status shows the new permission, then the pending local notice
        // is posted.
        if (action == 2) localNotice();
      }
    } else {
      // Denials, interrupted requests and any other request code land here; a refused activation
      // is stored as an explicit decline.
      if (permissionAction == 1) {
        preferences.edit().putBoolean("onboarding_seen", true)
            .putBoolean("enabled", false).apply();
      }
      permissionAction = 0;
      render();
    }
  }

  private void disable() {
    PushAccountLink.clearAccount(this);
    preferences.edit()
        .putBoolean("onboarding_seen", true)
        .putLong("registration_generation", preferences.getLong("registration_generation", 0L) + 1)
        .putBoolean("enabled", false)
        .putBoolean("gftu_cursos", false)
        .putBoolean("gftu_politicas", false)
        .remove("token")
        .apply();
    // The Firebase calls are made only when Firebase is configured; the stored state above is
    // reset either way.
    if (PushNotifications.configured(this)) {
      FirebaseMessaging.getInstance().unsubscribeFromTopic("gftu_cursos");
      FirebaseMessaging.getInstance().unsubscribeFromTopic("gftu_politicas");
      FirebaseMessaging.getInstance().setAutoInitEnabled(false);
      FirebaseMessaging.getInstance().deleteToken();
    }
    render();
  }

  private void render() {
    // Skipped before onCreate has built the views and while an activation is pending.
    if (status == null || busy) return;
    rendering = true;
    accountStatus.setText(PushAccountLink.accountStatus(this));
    boolean configured = PushNotifications.configured(this);
    boolean enabled = preferences.getBoolean("enabled", false);
    boolean granted = PushNotifications.permissionGranted(this);
    // The status text checks, in order: missing Firebase setup, missing permission, then the
    // stored enabled flag.
    status.setText(!configured ? "Falta conectar Firebase para terminar esta prueba."
        : !granted ? "Android todavía no permite mostrar avisos."
        : enabled ? "Notificaciones activadas en este celular."
        : "Las notificaciones están desactivadas.");
    enable.setEnabled(configured);
    enable.setText(enabled ? "Renovar conexión" : "Activar notificaciones");
    copy.setEnabled(enabled && !preferences.getString("token", "").isEmpty());
    // The topic switches can be used only when Firebase is configured, notifications are enabled
    // and permission is granted.
    courses.setEnabled(configured && enabled && granted);
    policies.setEnabled(configured && enabled && granted);
    // These setChecked calls happen while rendering is true, so the topic listeners ignore them.
    courses.setChecked(preferences.getBoolean("gftu_cursos", false));
    policies.setChecked(preferences.getBoolean("gftu_politicas", false));
    rendering = false;
  }

  @Override protected void onResume() {
    super.onResume();
    // The listener is active only while the activity is resumed; changes made while paused are
    // picked up by the render call below.
    preferences.registerOnSharedPreferenceChangeListener(accountListener);
    render();
    // Coming back from Android settings with a new grant can start registration here.
    PushRegistration.ensureRegistered(this);
    PushAccountLink.ensureSynced(this);
  }

  @Override protected void onPause() {
    preferences.unregisterOnSharedPreferenceChangeListener(accountListener);
    super.onPause();
  }

  private TextView text(String value, int size) {
    TextView item = new TextView(this);
    item.setText(value);
    item.setTextColor(Color.WHITE);
    item.setTextSize(size);
    item.setPadding(0, dp(12), 0, dp(12));
    return item;
  }

  private int dp(int value) {
    float density = getResources().getDisplayMetrics().density;
    // Converts dp to pixels; for example, with density 2.75, dp(24) returns 66.
    return Math.round(value * density);
  }
}
