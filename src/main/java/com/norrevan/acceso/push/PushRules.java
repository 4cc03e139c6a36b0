/*
 * Checks applied to notification content. A link is kept only as an https URL on one of the two
 * portal hosts with a plain, normalized path, text has its control characters removed and is cut
 * to a length, and topics must come from a fixed pair.
 */
package com.norrevan.acceso.push;

import java.net.URI;

public final class PushRules {
  public static final String OPEN_URL = "gftu_notification_url";
  public static final String HOME = "https://www.sitio-club.example/";

  private PushRules() {}

  public static String safeDestination(String value) {
    try {
      // Every failed check, and any parse exception, yields HOME, never null.
      if (value == null || value.length() > 4096) return HOME;
      URI uri = new URI(value);
      String path = uri.getPath() == null ? "/" : uri.getPath();
      for (String segment : path.split("/")) {
        if (".".equals(segment) || "..".equals(segment)) return HOME;
      }
      if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null) return HOME;
      if (uri.getPort() != -1 && uri.getPort() != 443) return HOME;
      String host = uri.getHost();
      if (!"www.sitio-club.example".equals(host) && !"sitio-club.example".equals(host)) return HOME;
      if (path.contains("\\")) return HOME;
      if (path.matches("^/+(_api|__auth)(/.*)?$")) return HOME;
      if (!uri.normalize().getPath().equals(path)) return HOME;
      return value;
    } catch (Exception error) {
      return HOME;
    }
  }

  public static String safeText(String value, String fallback, int maxLength) {
    if (value == null || value.trim().isEmpty()) return fallback;
    String clean = value.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").trim();
    if (clean.isEmpty()) return fallback;
    // Length is counted in code points, so surrogate pairs are never split; with maxLength 3,
    // "abcdef" becomes "abc…".
    return clean.codePointCount(0, clean.length()) > maxLength
        ? clean.substring(0, clean.offsetByCodePoints(0, maxLength)) + "…"
        : clean;
  }

  public static boolean permittedTopic(String topic) {
    return "gftu_cursos".equals(topic) || "gftu_politicas".equals(topic);
  }
}
