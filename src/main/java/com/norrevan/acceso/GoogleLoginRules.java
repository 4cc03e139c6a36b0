/*
 * Static, stateless helpers for the OAuth flow. They generate random secrets and PKCE challenges
 * in unpadded base64url, parse the app's callback URI strictly, check returned site URLs, and test
 * the age of a pending login. Rejections throw a generic Exception with a short reason, so callers
 * treat any throw as a failed login.
 */
package com.norrevan.acceso;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class GoogleLoginRules {
    public static final String REDIRECT_URI = "gftuacceso://oauth/callback";
    private static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private GoogleLoginRules() {}

    /**
     * Output length is ceil(byteCount * 8 / 6) characters.
     */
    public static String randomSecret(int byteCount) {
        byte[] bytes = new byte[byteCount];
        new SecureRandom().nextBytes(bytes);
        return encode(bytes);
    }

    // Base64url encoding without padding
    private static String encode(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // buffer collects bits, and each 6-bit group is emitted from the top; high bits shifted
        // out of the int do no harm because at most 13 low bits are ever read. Example: bytes 0xFF
        // 0xFF give "__" and then "8" from the 4 leftover bits.
        int buffer = 0, bits = 0;
        for (byte value : bytes) {
            buffer = (buffer << 8) | (value & 0xff); bits += 8;
            while (bits >= 6) { bits -= 6; result.append(ALPHABET[(buffer >> bits) & 63]); }
        }
        // Leftover 2 or 4 bits are padded with zero bits into one final character, and no '='
        // padding is added.
        if (bits > 0) result.append(ALPHABET[(buffer << (6 - bits)) & 63]);
        return result.toString();
    }

    /**
     * Computes the PKCE S256 value: SHA-256 of the ASCII verifier, encoded as above, always 43
     * characters.
     */
    public static String challenge(String verifier) throws Exception {
        return encode(MessageDigest.getInstance("SHA-256").digest(
            verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Requires an exact match of REDIRECT_URI's scheme, host and path, with no port and no user
     * info; a malformed string returns false instead of throwing.
     */
    public static boolean isCallback(String value) {
        try {
            URI uri = new URI(value);
            return "gftuacceso".equals(uri.getScheme()) && "oauth".equals(uri.getHost())
                && "/callback".equals(uri.getPath()) && uri.getPort() == -1
                && uri.getRawUserInfo() == null;
        } catch (Exception error) { return false; }
    }

    public static Callback parseCallback(String value, String expectedState) throws Exception {
        if (!isCallback(value) || value.length() > 16 * 1024 || expectedState == null) {
            throw new Exception("Invalid callback");
        }
        URI uri = new URI(value);
        // Parameters must come from exactly one of the fragment or the query.
        if (uri.getRawFragment() != null && uri.getRawQuery() != null) {
            throw new Exception("Ambiguous callback");
        }
        String parameters = uri.getRawFragment() != null ? uri.getRawFragment() : uri.getRawQuery();
        if (parameters == null) throw new Exception("Missing callback parameters");
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : parameters.split("&")) {
            int separator = pair.indexOf('=');
            // A separator index below 1 rejects pairs with no '=' and pairs with an empty name,
            // while "code=" is accepted with an empty value.
            if (separator < 1) throw new Exception("Invalid callback parameter");
            String name = URLDecoder.decode(pair.substring(0, separator), "UTF-8");
            String data = URLDecoder.decode(pair.substring(separator + 1), "UTF-8");
            // A repeated name throws rather than letting the later value replace the earlier one.
            if (values.put(name, data) != null) throw new Exception("Duplicate callback parameter");
        }
        String actualState = values.get("state");
        // MessageDigest.isEqual compares the states in constant time.
        if (actualState == null || !MessageDigest.isEqual(
            actualState.getBytes(StandardCharsets.UTF_8),
            expectedState.getBytes(StandardCharsets.UTF_8))) {
            throw new Exception("Callback state mismatch");
        }
        String code = values.get("code");
        String error = values.get("error");
        // An empty error counts as absent, and a non-empty error that arrives with a code is
        // refused.
        if (error != null && !error.isEmpty()) {
            if (code != null) throw new Exception("Ambiguous callback result");
            return new Callback(null, error);
        }
        if (code == null || code.isEmpty() || code.length() > 4096) {
            throw new Exception("Missing authorization code");
        }
        return new Callback(code, null);
    }

    /**
     * Accepts only https, one of two site host names, the default port or 443, no user info, no
     * fragment and exactly the given path.
     */
    public static void requireSiteUrl(String value, String path) throws Exception {
        URI uri = new URI(value);
        if (value.length() > 16 * 1024 || !"https".equals(uri.getScheme())
            || (!"www.sitio-club.example".equals(uri.getHost())
                && !"sitio-club.example".equals(uri.getHost()))
            || uri.getRawUserInfo() != null
            || (uri.getPort() != -1 && uri.getPort() != 443)
            || uri.getRawFragment() != null || !path.equals(uri.getPath())) {
            throw new Exception("Unexpected Wix session URL");
        }
    }

    // A pending login is valid for ten minutes after it was created
    public static boolean requestIsFresh(long now, long created) {
        // Example: created 1000 is still fresh at now 601000, where the difference equals the
        // 600000 ms limit, and stale at 601001; created 0 or below always fails.
        return created > 0 && now >= created && now - created <= 10 * 60 * 1000L;
    }

    /**
     * Holds exactly one of code or error, as built by parseCallback.
     */
    public static final class Callback {
        public final String code;
        public final String error;
        Callback(String code, String error) { this.code = code; this.error = error; }
    }
}
