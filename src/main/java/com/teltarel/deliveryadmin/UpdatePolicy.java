package com.teltarel.deliveryadmin;

import java.io.IOException;
import java.net.URL;

/**
 * The rules AppUpdatePlugin applies to the update manifest, the addresses it follows and the
 * downloaded file.
 */
final class UpdatePolicy {
  private UpdatePolicy() { }

  static boolean isNewer(long candidate, long installed) {
    return candidate > installed;
  }

  /**
   * Only an https URL with a host is accepted.
   */
  static URL https(String location) throws IOException {
    URL url = new URL(location);
    if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getHost() == null || url.getHost().isEmpty()) throw new IOException("HTTPS required");
    return url;
  }

  /**
   * A JSON whole number above zero; text, fractions and booleans are rejected.
   */
  static long versionCode(Object value) throws IOException {
    if ((value instanceof Integer || value instanceof Long) && ((Number) value).longValue() > 0) return ((Number) value).longValue();
    throw new IOException("Invalid versionCode");
  }

  static boolean validHash(String text) {
    return text.matches("[0-9a-fA-F]{64}");
  }

  static boolean matchesHash(String hex, byte[] digest) {
    StringBuilder computed = new StringBuilder();
    for (byte value : digest) computed.append(String.format("%02x", value));
    return computed.toString().equalsIgnoreCase(hex);
  }
}
