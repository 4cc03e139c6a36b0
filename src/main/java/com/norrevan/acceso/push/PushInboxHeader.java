package com.norrevan.acceso.push;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Header containing the application QR menu and the private inbox bell. */
public final class PushInboxHeader extends LinearLayout
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final Activity activity;
    private final TextView badge;
    private final FrameLayout bell;

    /**
     * Draws the bell or the menu icon on a 24×24 unit grid, scaled to the drawable bounds and
     * stroked in the accent color.
     */
    private static final class HeaderIcon extends Drawable {
        private final boolean bell; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        HeaderIcon(boolean bell) { this.bell = bell; }
        @Override public void draw(Canvas c) {
            c.save(); c.translate(getBounds().left, getBounds().top);
            c.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            paint.setColor(0xffb1d383); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f);
            if (bell) {
                Path b = new Path(); b.moveTo(5, 17); b.lineTo(6.5f, 14.5f); b.lineTo(6.5f, 10);
                b.cubicTo(6.5f, 3, 17.5f, 3, 17.5f, 10); b.lineTo(17.5f, 14.5f); b.lineTo(19, 17); b.close();
                c.drawPath(b, paint); c.drawArc(new RectF(10, 17, 14, 21), 0, 180, false, paint);
                c.drawLine(12, 2.5f, 12, 4.5f, paint);
            } else {
                c.drawRoundRect(new RectF(2, 5, 22, 19), 2, 2, paint);
                c.drawLine(15, 5, 15, 19, paint);
                // The outline is stroked first. The small blocks after it are filled solid.
                paint.setStyle(Paint.Style.FILL);
                c.drawRect(5, 8, 8, 11, paint); c.drawRect(10, 8, 12, 10, paint);
                c.drawRect(5, 13, 8, 16, paint); c.drawRect(10, 12, 12, 16, paint);
            }
            c.restore();
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    public PushInboxHeader(Activity activity, Runnable openQrMenu) {
        super(activity);
        this.activity = activity; setOrientation(LinearLayout.HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
        ImageButton menu = icon(false, "Mis entradas, mostrar el QR para ingresar al curso");
        menu.setOnClickListener(v -> openQrMenu.run());
        addView(menu, new LayoutParams(dp(48), dp(48)));

        // The bell is a FrameLayout so the badge can sit over the button's top-right corner. The
        // button must stay child 0, because refresh reads it with getChildAt(0).
        bell = new FrameLayout(activity); addView(bell, new LayoutParams(dp(48), dp(48)));
        ImageButton button = icon(true, "Mis avisos");
        bell.addView(button, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        button.setOnClickListener(v -> activity.startActivity(new Intent(activity, PushInboxActivity.class)));
        badge = new TextView(activity); badge.setTextColor(Color.WHITE); badge.setTextSize(10);
        badge.setGravity(Gravity.CENTER); badge.setPadding(dp(3), 0, dp(3), 0);
        GradientDrawable d = new GradientDrawable(); d.setColor(0xffb62932); d.setCornerRadius(dp(12)); badge.setBackground(d);
        // The badge is hidden from accessibility services. refresh puts the count into the bell
        // button's description instead.
        badge.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(18), Gravity.TOP | Gravity.RIGHT);
        p.topMargin = dp(2); p.rightMargin = dp(1); badge.setMinWidth(dp(18)); bell.addView(badge, p);
        refresh();
    }

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private ImageButton icon(boolean forBell, String description) {
        ImageButton b = new ImageButton(activity); b.setImageDrawable(new HeaderIcon(forBell)); b.setPadding(dp(12), dp(12), dp(12), dp(12));
        b.setContentDescription(description);
        TypedValue tv = new TypedValue(); activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true);
        b.setBackgroundResource(tv.resourceId); return b;
    }

    /**
     * The count comes from PushInboxStore.list, so expired and other-account entries are not
     * counted. The badge is hidden at 0 and shows "99+" above 99.
     */
    public void refresh() {
        int n = PushInboxRules.unread(PushInboxStore.list(activity));
        badge.setText(PushInboxRules.badge(n)); badge.setVisibility(n == 0 ? GONE : VISIBLE);
        ((ImageButton) bell.getChildAt(0)).setContentDescription("Mis avisos, " + n + " sin leer");
    }

    /**
     * Listens only while attached. Refreshing on attach catches changes made while detached.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        PushNotifications.preferences(activity).registerOnSharedPreferenceChangeListener(this); refresh();
    }
    @Override protected void onDetachedFromWindow() {
        PushNotifications.preferences(activity).unregisterOnSharedPreferenceChangeListener(this);
        super.onDetachedFromWindow();
    }
    @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Refresh is posted through the activity's UI thread before it touches views. The keys are
        // the same three the inbox screen watches.
        if (PushInboxStore.KEY.equals(key) || "recipient_key".equals(key) || "account_generation".equals(key)) activity.runOnUiThread(this::refresh);
    }
}
