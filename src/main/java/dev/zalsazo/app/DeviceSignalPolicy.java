/*
 * Computes a device signal by hashing a validated Android ID with a fixed versioned prefix. The
 * caller gets a lowercase hex string or null.
 */
package dev.zalsazo.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class DeviceSignalPolicy {
  private DeviceSignalPolicy() {}
  // Hex SHA-256 of a well-formed, non-zero Android ID; null when the ID is unusable.
  static String signal(String androidId) throws NoSuchAlgorithmException {
    // The match is case-insensitive, so upper-case IDs pass and are lower-cased before hashing.
    // The all-zero ID is rejected.
    if (androidId == null || !androidId.matches("(?i)[0-9a-f]{16}") || androidId.equals("0000000000000000")) return null;
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(("zalsazo-device-v1:" + androidId.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    // Masking with 255 stops negative bytes from sign-extending, so each byte becomes exactly two
    // hex characters.
    for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 255));
    return out.toString();
  }
}
