package com.norrevan.acceso.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norrevan.acceso.MainActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/** Private inbox with local read state. */
public final class PushInboxActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final int DARK = 0xff111a1d, ACCENT = 0xffb1d383;
    private LinearLayout rows;
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(DARK); getWindow().setNavigationBarColor(DARK);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(DARK); root.setPadding(dp(18), dp(16), dp(18), dp(12));
        setContentView(root);
        TextView title = text("Mis avisos", 26); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        root.addView(title);
        Button read = new Button(this, null, android.R.attr.borderlessButtonStyle);
        read.setText("Marcar todos como leídos"); read.setTextColor(ACCENT); read.setAllCaps(false);
        // Redraws right away after marking, so the change shows even when no preference event
        // arrives.
        read.setOnClickListener(v -> { PushInboxStore.markAllRead(this); render(); });
        root.addView(read);
        // Height 0 with weight 1 lets the scroll view take only the space that is left, so the
        // footer text and the back button stay on screen.
        ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); scroll.addView(rows);
        root.addView(text("Avisos recibidos en este celular durante los últimos 30 días.", 12));
        Button back = new Button(this); back.setText("Volver a GFTU");
        back.setOnClickListener(v -> finish()); root.addView(back);
    }
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private TextView text(String s, int sp) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(Color.WHITE); t.setPadding(0, dp(5), 0, dp(7)); return t; }
    /**
     * Rebuilds every row from PushInboxStore.list, which already drops expired, duplicate and
     * other-account entries and caps the list at 200.
     */
    private void render() {
        rows.removeAllViews(); List<PushInboxRules.Entry> messages = PushInboxStore.list(this);
        if (messages.isEmpty()) rows.addView(text("Todavía no tenés avisos guardados.", 17));
        for (PushInboxRules.Entry m : messages) {
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(14), dp(10), dp(14), dp(12)); row.setBackgroundColor(m.read ? 0xff182226 : 0xff253b31);
            TextView heading = text((m.read ? "" : "● ") + m.title, 18); heading.setTextColor(m.read ? Color.WHITE : ACCENT); heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD); row.addView(heading);
            row.addView(text(m.body, 16)); row.addView(text(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(m.receivedAt)), 12));
            row.setContentDescription(m.title + (m.read ? ", leído" : ", sin leer") + ". " + m.body); row.setFocusable(true); row.setClickable(true);
            // Visibility is checked again against the current account at tap time, because the
            // account may have changed since the list was drawn. A row that is no longer visible
            // only redraws the list. The cancel id is id.hashCode(), the same id
            // PushNotifications.show posts with. Recipient and generation go along so MainActivity
            // can check them with PushInboxStore.mayOpen.
            row.setOnClickListener(v -> { if (!PushInboxRules.visible(m, PushNotifications.preferences(this).getString("recipient_key", ""), PushNotifications.preferences(this).getLong("account_generation", 0L), System.currentTimeMillis())) { render(); return; } PushInboxStore.markRead(this, m.id); ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(m.id.hashCode()); startActivity(new Intent(this, MainActivity.class).putExtra(PushRules.OPEN_URL, m.url).putExtra(PushInboxStore.RECIPIENT, m.recipient).putExtra(PushInboxStore.GENERATION, m.generation)); finish(); });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.bottomMargin = dp(10); rows.addView(row, p);
        }
    }
    /**
     * Listens only while resumed. The render here picks up any change made while paused.
     */
    @Override protected void onResume() { super.onResume(); PushNotifications.preferences(this).registerOnSharedPreferenceChangeListener(this); render(); }
    @Override protected void onPause() { PushNotifications.preferences(this).unregisterOnSharedPreferenceChangeListener(this); super.onPause(); }
    /**
     * These three keys all change what PushInboxStore.list returns, so any of them needs a redraw.
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences p, String k) { if (PushInboxStore.KEY.equals(k) || "recipient_key".equals(k) || "account_generation".equals(k)) runOnUiThread(this::render); }
}
