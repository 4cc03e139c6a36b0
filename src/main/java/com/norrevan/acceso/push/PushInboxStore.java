package com.norrevan.acceso.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores received notifications and their unread state. */
public final class PushInboxStore {
    public static final String KEY = "inbox_v1";
    public static final String RECIPIENT = "gftu_inbox_recipient";
    public static final String GENERATION = "gftu_inbox_generation";
    public static final String OPEN_ID = "gftu_inbox_id";

    private PushInboxStore() {}

    private static SharedPreferences prefs(Context c) {
        return PushNotifications.preferences(c);
    }

    private static List<PushInboxRules.Entry> decode(Context c) {
        List<PushInboxRules.Entry> result = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(c).getString(KEY, "[]"));
            // Reads at most 201 stored entries. retain later trims the list to 200.
            for (int i = 0; i < Math.min(a.length(), 201); i++) {
                JSONObject o = a.getJSONObject(i);
                // A missing "id", or any malformed entry or JSON, empties the whole result. The
                // stored url is passed through safeDestination again on every read.
                result.add(new PushInboxRules.Entry(o.getString("id"), o.optString("title"),
                        o.optString("body"), PushRules.safeDestination(o.optString("url")),
                        o.optString("recipient"), o.optLong("generation"),
                        o.optLong("at"), o.optBoolean("read")));
            }
        } catch (Exception e) { result.clear(); }
        return result;
    }

    private static void write(Context c, List<PushInboxRules.Entry> entries) {
        JSONArray a = new JSONArray();
        try {
            for (PushInboxRules.Entry e : entries) a.put(new JSONObject()
                    .put("id", e.id).put("title", e.title).put("body", e.body)
                    .put("url", e.url).put("recipient", e.recipient)
                    .put("generation", e.generation).put("at", e.receivedAt).put("read", e.read));
            // commit writes synchronously, so a list() call right after sees the new value. If it
            // fails, the previous value stays.
            prefs(c).edit().putString(KEY, a.toString()).commit();
        } catch (Exception ignored) {}
    }

    /**
     * Filters by the current recipient_key and account_generation. Entries that are filtered out
     * stay stored until the next write, which saves only the filtered list.
     */
    public static synchronized List<PushInboxRules.Entry> list(Context c) {
        return PushInboxRules.retain(decode(c), prefs(c).getString("recipient_key", ""),
                prefs(c).getLong("account_generation", 0L), System.currentTimeMillis());
    }

    public static synchronized void receive(Context c, String id, String title, String body,
                                             String url, String recipient, long generation) {
        // A duplicate id is ignored, so a redelivered message keeps its read state and time. New
        // entries go first, so the 200 cap drops the oldest ones.
        List<PushInboxRules.Entry> entries = list(c);
        for (PushInboxRules.Entry e : entries) if (e.id.equals(id)) return;
        entries.add(0, new PushInboxRules.Entry(id, PushRules.safeText(title, "GFTU", 100),
                PushRules.safeText(body, "Tenés una novedad en GFTU.", 500),
                PushRules.safeDestination(url), recipient, generation,
                System.currentTimeMillis(), false));
        write(c, PushInboxRules.retain(entries, prefs(c).getString("recipient_key", ""),
                prefs(c).getLong("account_generation", 0L), System.currentTimeMillis()));
    }

    public static synchronized void markRead(Context c, String id) {
        // Rebuilt from list(), so this write also prunes entries that are no longer visible.
        List<PushInboxRules.Entry> entries = list(c);
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).id.equals(id)) entries.set(i, entries.get(i).asRead());
        write(c, entries);
    }

    public static synchronized void markAllRead(Context c) {
        List<PushInboxRules.Entry> entries = list(c);
        for (int i = 0; i < entries.size(); i++) entries.set(i, entries.get(i).asRead());
        write(c, entries);
    }

    /** Removes notifications tied to an account identity without touching broadcasts. */
    public static synchronized void clearPrivate(Context c) {
        // Uses decode instead of list, so private entries from any account are removed. retain
        // with "" and -1 then keeps only broadcasts within age and count limits.
        List<PushInboxRules.Entry> entries = new ArrayList<>();
        for (PushInboxRules.Entry e : decode(c)) if (e.recipient.isEmpty()) entries.add(e);
        write(c, PushInboxRules.retain(entries, "", -1L, System.currentTimeMillis()));
    }

    /**
     * A missing or empty recipient always passes. Otherwise recipient and generation must both
     * match the stored account. A missing generation extra counts as -1.
     */
    public static boolean mayOpen(Context c, Intent intent) {
        String recipient = intent.getStringExtra(RECIPIENT);
        return recipient == null || recipient.isEmpty() || recipient.equals(
                prefs(c).getString("recipient_key", ""))
                && intent.getLongExtra(GENERATION, -1) == prefs(c)
                .getLong("account_generation", 0);
    }
}
