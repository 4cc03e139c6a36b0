package com.norrevan.acceso.push;

public final class AppActivityRules {
    public static final long INTERVAL_MS = 60_000L;

    private boolean foreground;
    private boolean busy;
    /**
     * -1 means no attempt has started yet, so the first begin skips the cooldown check.
     */
    private long lastAttempt = -1L;

    public synchronized void setForeground(boolean value) {
        foreground = value;
    }

    public synchronized boolean isForeground() {
        return foreground;
    }

    // Only one attempt can be in flight, and attempts share a one-minute cooldown.
    // A timestamp earlier than the last attempt (clock moved back) is allowed through.
    public synchronized boolean begin(long timestamp) {
        if (!foreground || busy) return false;
        if (lastAttempt >= 0 && timestamp >= lastAttempt && timestamp - lastAttempt < INTERVAL_MS) return false;
        lastAttempt = timestamp;
        busy = true;
        return true;
    }

    /**
     * After a successful begin, every later begin returns false until this runs.
     */
    public synchronized void finish() {
        busy = false;
    }
}
