package com.norrevan.acceso.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PushRulesTest {
    private static final String HOME = "https://www.sitio-club.example/";

    @Test public void noticeLinksStayOnPlainSitePathsAndTextIsCleaned() {
        assertEquals("https://sitio-club.example/cursos?id=4", PushRules.safeDestination("https://sitio-club.example/cursos?id=4"));
        for (String bad : new String[] {null, "http://www.sitio-club.example/cursos", "https://evil.example/",
                "https://www.sitio-club.example:8443/", "https://u@www.sitio-club.example/", "https://www.sitio-club.example/a/../b",
                "https://www.sitio-club.example//a", "https://www.sitio-club.example/_api/x", "https://www.sitio-club.example/a%5Cb",
                "https://www.sitio-club.example/" + "a".repeat(4100), "::"})
            assertEquals(bad, HOME, PushRules.safeDestination(bad));
        assertEquals("fallback", PushRules.safeText(" \u0007 ", "fallback", 5));
        assertEquals("a\tb\nc", PushRules.safeText("a\tb\u0000\nc", "x", 10));
        assertEquals("ab😀…", PushRules.safeText("ab😀cd", "x", 3));
        assertTrue(PushRules.permittedTopic("gftu_cursos"));
        assertFalse(PushRules.permittedTopic("todos"));
    }

    private static PushInboxRules.Entry entry(String id, String recipient, long generation, long at) {
        return new PushInboxRules.Entry(id, "t", "b", HOME, recipient, generation, at, false);
    }

    @Test public void inboxShowsCurrentAccountsRecentEntriesOnceUpToTheCap() {
        long now = 10 * PushInboxRules.RETENTION_MS;
        assertTrue(PushInboxRules.visible(entry("a", null, 0, now), "k", 3, now));
        assertTrue(PushInboxRules.visible(entry("a", "k", 3, now), "k", 3, now));
        assertFalse(PushInboxRules.visible(entry("a", "k", 2, now), "k", 3, now));
        assertFalse(PushInboxRules.visible(entry("a", "j", 3, now), "k", 3, now));
        assertFalse(PushInboxRules.visible(entry("a", "", 0, now - PushInboxRules.RETENTION_MS), "k", 3, now));
        assertFalse(PushInboxRules.visible(entry("a", "", 0, now + 1), "k", 3, now));
        assertFalse(PushInboxRules.visible(entry("", "", 0, now), "k", 3, now));
        List<PushInboxRules.Entry> input = new ArrayList<>();
        input.add(entry("hidden", "j", 3, now));
        input.add(entry("dup", "", 0, now));
        input.add(entry("dup", "", 0, now - 1));
        for (int i = 0; i < 250; i++) input.add(entry("n" + i, "", 0, now));
        List<PushInboxRules.Entry> kept = PushInboxRules.retain(input, "k", 3, now);
        assertEquals(200, kept.size());
        assertEquals("dup", kept.get(0).id);
        assertEquals(now, kept.get(0).receivedAt);
        assertEquals("n198", kept.get(199).id);
        assertEquals("", PushInboxRules.badge(0));
        assertEquals("99", PushInboxRules.badge(99));
        assertEquals("99+", PushInboxRules.badge(100));
    }

    @Test public void recipientKeysAndCertificateOwnership() {
        String key = PushIdentityRules.recipientKey(" Socia@Club.Example ");
        assertEquals(PushIdentityRules.recipientKey("socia@club.example"), key);
        assertTrue(key.matches("[a-f0-9]{64}"));
        assertEquals("", PushIdentityRules.recipientKey("  "));
        String event = "ab".repeat(32);
        assertTrue(PushIdentityRules.certificateBelongsToAccount(key, 42, key, "42", event));
        assertFalse(PushIdentityRules.certificateBelongsToAccount(key, 42, key, "042", event));
        assertFalse(PushIdentityRules.certificateBelongsToAccount(key, 42, PushIdentityRules.recipientKey("x"), "42", event));
        assertFalse(PushIdentityRules.certificateBelongsToAccount(key, 42, key, "42", "AB".repeat(32)));
        assertFalse(PushIdentityRules.certificateBelongsToAccount(key.toUpperCase(), 42, key.toUpperCase(), "42", event));
    }

    @Test public void consentPromptsOnlyWhenNothingWasDecided() {
        assertEquals(0, PushConsentRules.action(35, false, false, false, false, false, true));
        assertEquals(1, PushConsentRules.action(35, true, true, true, true, false, false));
        assertEquals(0, PushConsentRules.action(35, true, true, true, false, false, false));
        assertEquals(0, PushConsentRules.action(35, true, true, false, true, true, false));
        assertEquals(0, PushConsentRules.action(35, true, false, false, false, false, false));
        assertEquals(2, PushConsentRules.action(35, true, false, false, false, true, false));
        assertEquals(1, PushConsentRules.action(35, false, false, false, true, false, false));
        assertEquals(3, PushConsentRules.action(30, false, false, false, true, false, false));
        assertEquals(2, PushConsentRules.action(33, false, false, false, false, false, false));
        assertEquals(0, PushConsentRules.action(32, false, false, false, false, false, false));
    }

    @Test public void syncRunsInForegroundOneAtATimeOncePerMinute() {
        AppActivityRules rules = new AppActivityRules();
        assertFalse(rules.begin(1_000));
        rules.setForeground(true);
        assertTrue(rules.begin(1_000));
        assertFalse(rules.begin(100_000));
        rules.finish();
        assertFalse(rules.begin(60_999));
        assertTrue(rules.begin(61_000));
        rules.finish();
        assertTrue(rules.begin(5));
    }
}
