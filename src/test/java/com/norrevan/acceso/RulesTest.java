/*
 * Unit tests of the pure rule classes, run without an Android runtime. GoogleLoginRules is checked
 * for OAuth callback parsing, site URL checks, request freshness and the PKCE S256 challenge.
 * UpdateRules is checked for download hosts, version comparison and verified APK extraction. Every
 * rejection goes through refused, which passes only when the call throws, so the tests fix which
 * inputs are accepted, not which exception is thrown. The extraction test builds archives in
 * memory with zip and extracts into a per-test TemporaryFolder, so it can count leftover files
 * after each refused case.
 */
package com.norrevan.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RulesTest {
    /**
     * TemporaryFolder gives each test a new empty directory and deletes it afterwards; the
     * extraction test counts its files, so it must start empty.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runnable cannot throw checked exceptions, so the rejection cases use this interface as their
     * lambda type.
     */
    private interface Check { void run() throws Exception; }

    private static void refused(Check check) {
        // Any Exception counts as a refusal, while an Error still propagates; returning normally
        // means the rule accepted bad input and the test fails with "accepted".
        try { check.run(); } catch (Exception expected) { return; }
        fail("accepted");
    }

    @Test public void callbacksNeedOneParameterSetWithTheirState() throws Exception {
        String base = "gftuacceso://oauth/callback";
        // The code is read from the fragment or from the query string.
        assertEquals("c1", GoogleLoginRules.parseCallback(base + "#code=c1&state=s", "s").code);
        assertEquals("c2", GoogleLoginRules.parseCallback(base + "?code=c2&state=s", "s").code);
        GoogleLoginRules.Callback denied = GoogleLoginRules.parseCallback(base + "#error=access_denied&state=s", "s");
        assertEquals("access_denied", denied.error);
        assertNull(denied.code);
        // Parameters in both the query and the fragment are refused even when they are equal, so a
        // callback carries exactly one parameter set.
        refused(() -> GoogleLoginRules.parseCallback(base + "?code=c&state=s#code=c&state=s", "s"));
        refused(() -> GoogleLoginRules.parseCallback(base + "#code=c&state=s&state=s", "s"));
        refused(() -> GoogleLoginRules.parseCallback(base + "#code=c&state=other", "s"));
        // An error together with a code is refused; a callback carries one or the other.
        refused(() -> GoogleLoginRules.parseCallback(base + "#error=access_denied&code=c&state=s", "s"));
        refused(() -> GoogleLoginRules.parseCallback(base + "#state=s", "s"));
        // An explicit port on the callback authority is refused.
        refused(() -> GoogleLoginRules.parseCallback("gftuacceso://oauth:99/callback#code=c&state=s", "s"));
        assertFalse(GoogleLoginRules.isCallback("gftuacceso://notification/1"));
    }

    @Test public void sessionUrlsFreshnessAndChallenge() throws Exception {
        GoogleLoginRules.requireSiteUrl("https://sitio-club.example/_api/oauth2/authorize?x=1", "/_api/oauth2/authorize");
        GoogleLoginRules.requireSiteUrl("https://www.sitio-club.example:443/_api/oauth2/authorize", "/_api/oauth2/authorize");
        // Refused: plain http, another host, a non-default port, user info, a fragment and a
        // trailing slash on the expected path.
        for (String bad : new String[] {"http://www.sitio-club.example/_api/oauth2/authorize",
                "https://evil.example/_api/oauth2/authorize", "https://www.sitio-club.example:8443/_api/oauth2/authorize",
                "https://u@www.sitio-club.example/_api/oauth2/authorize", "https://www.sitio-club.example/_api/oauth2/authorize#x",
                "https://www.sitio-club.example/_api/oauth2/authorize/"})
            refused(() -> GoogleLoginRules.requireSiteUrl(bad, "/_api/oauth2/authorize"));
        // Traced: a gap of exactly 600 000 ms passes and 600 001 fails, a first value below the
        // second fails, and a second value of 0 always fails.
        assertTrue(GoogleLoginRules.requestIsFresh(600_000 + 5, 5));
        assertFalse(GoogleLoginRules.requestIsFresh(600_000 + 6, 5));
        assertFalse(GoogleLoginRules.requestIsFresh(4, 5));
        assertFalse(GoogleLoginRules.requestIsFresh(10, 0));
        String verifier = GoogleLoginRules.randomSecret(64);
        // The challenge must equal the unpadded base64url SHA-256 of the verifier's bytes.
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes())), GoogleLoginRules.challenge(verifier));
        // 32 bytes are 256 bits, and 256 / 6 rounded up gives 43 unpadded base64url characters.
        assertEquals(43, GoogleLoginRules.randomSecret(32).length());
    }

    @Test public void downloadsComeOnlyFromTrustedHttpsHosts() throws Exception {
        UpdateRules.requireTrustedDownload("https://static.wixstatic.com/ugd/a.zip");
        // Host matching ignores case, accepts other subdomains of the same domain, and accepts the
        // default port 443 written out.
        UpdateRules.requireTrustedDownload("https://Video.WIXSTATIC.com:443/a.zip");
        // The xwixstatic.com case shows that a host only ending in the same letters is refused, so
        // the domain must match whole labels.
        for (String bad : new String[] {"http://static.wixstatic.com/a.zip", "https://xwixstatic.com/a.zip",
                "https://static.wixstatic.com:8443/a.zip", "https://u@static.wixstatic.com/a.zip",
                "https://static.wixstatic.com/a.zip#x", "not a url"})
            refused(() -> UpdateRules.requireTrustedDownload(bad));
        assertTrue(UpdateRules.isNewer(41, 42));
        assertFalse(UpdateRules.isNewer(41, 41));
        // An offered code above Integer.MAX_VALUE is refused rather than treated as newer.
        assertFalse(UpdateRules.isNewer(1, Integer.MAX_VALUE + 1L));
    }

    /**
     * Arguments alternate entry name and content, so an odd count throws. Closing the stream
     * writes the central directory before toByteArray reads the bytes.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    @Test public void extractionKeepsOnlyTheVerifiedApk() throws Exception {
        String apk = "GFTU-Acceso-Android.apk";
        // The expected hash is the hex SHA-256 of the three bytes "apk", and 3 is passed as the
        // expected size.
        String hash = UpdateRules.hex(MessageDigest.getInstance("SHA-256").digest("apk".getBytes()));
        File destination = new File(folder.getRoot(), "gftu-update.apk");
        // The bad archives are a wrong entry name, one byte too many, the right size with a wrong
        // hash, and an extra entry after the APK.
        for (byte[] bad : new byte[][] {zip("other.apk", "apk"), zip(apk, "apk!"), zip(apk, "apx"), zip(apk, "apk", "extra", "x")}) {
            refused(() -> UpdateRules.extractVerified(new ByteArrayInputStream(bad), destination, 3, hash));
            // After each refusal the folder is empty again, so no partial file is left behind.
            assertEquals(0, folder.getRoot().list().length);
        }
        UpdateRules.extractVerified(new ByteArrayInputStream(zip(apk, "apk")), destination, 3, hash);
        // A good archive yields exactly the 3-byte APK and no other file.
        assertEquals(3, destination.length());
        assertEquals(1, folder.getRoot().list().length);
    }
}
