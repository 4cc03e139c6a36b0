package com.norrevan.acceso.push;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Pure, testable rules for private notification retention and the unread total. */
public final class PushInboxRules {
    /**
     * 30 days is 2,592,000,000 ms.
     */
    public static final long RETENTION_MS = 30L * 24L * 60L * 60L * 1000L;
    public static final int MAX_ITEMS = 200;

    private PushInboxRules() {}

    public static final class Entry {
        public final String id;
        public final String title;
        public final String body;
        public final String url;
        public final String recipient;
        public final long generation;
        public final long receivedAt;
        public final boolean read;

        public Entry(String id, String title, String body, String url,
                     String recipient, long generation, long receivedAt, boolean read) {
            this.id = id; this.title = title; this.body = body; this.url = url;
            // A null recipient is stored as "", which marks the entry as a broadcast.
            this.recipient = recipient == null ? "" : recipient;
            this.generation = generation; this.receivedAt = receivedAt; this.read = read;
        }
        public Entry asRead() {
            return new Entry(id, title, body, url, recipient, generation, receivedAt, true);
        }
    }

    /**
     * The id must be non-null, non-empty and at most 256 characters. receivedAt must be in (0,
     * now] and less than 30 days old. A broadcast (empty recipient) is visible to every account. A
     * private entry is visible only when both recipient and generation match.
     */
    public static boolean visible(Entry e, String accountRecipient, long accountGeneration, long now) {
        return e != null && e.id != null && !e.id.isEmpty() && e.id.length() <= 256 &&
                e.receivedAt > 0L && e.receivedAt <= now && now - e.receivedAt < RETENTION_MS &&
                (e.recipient.isEmpty() || e.recipient.equals(accountRecipient) && e.generation == accountGeneration);
    }

    /**
     * Keeps input order. The first entry with a given id wins. Stops once 200 entries are kept,
     * and invisible entries do not count toward that limit.
     */
    public static List<Entry> retain(List<Entry> input, String accountRecipient, long accountGeneration, long now) {
        List<Entry> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (Entry e : input) {
            if (result.size() == MAX_ITEMS) break;
            if (visible(e, accountRecipient, accountGeneration, now) && ids.add(e.id)) result.add(e);
        }
        return result;
    }

    public static int unread(List<Entry> entries) {
        int count = 0;
        for (Entry e : entries) if (!e.read) count++;
        return count;
    }

    public static String badge(int unread) {
        // For example, 0 gives "", 7 gives "7" and 150 gives "99+".
        return unread <= 0 ? "" : unread > 99 ? "99+" : String.valueOf(unread);
    }
}
