package com.norrevan.acceso.push;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Pure rules for push recipient identities and device certificates. */
public final class PushIdentityRules {
    private PushIdentityRules() {}

    public static String normalizeEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    public static String recipientKey(String email) {
        String normalized = normalizeEmail(email);
        if (normalized.isEmpty()) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(normalized.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    public static boolean certificateBelongsToAccount(String recipientKey,
                                                      long accountGeneration,
                                                      String deliveredRecipientKey,
                                                      String deliveredGeneration,
                                                      String eventId) {
        // Every check must pass. The recipient key and the event id must be exactly 64 lowercase
        // hex characters. The delivered generation must be the plain decimal form of the account
        // generation, so 42 matches "42" but not "042".
        return recipientKey != null && recipientKey.matches("[a-f0-9]{64}")
                && recipientKey.equals(deliveredRecipientKey)
                && eventId != null && eventId.matches("[a-f0-9]{64}")
                && accountGeneration >= 0L
                && String.valueOf(accountGeneration).equals(deliveredGeneration);
    }
}
