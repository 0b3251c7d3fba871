package app.cenas.android;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class NotificationPolicy {
  private NotificationPolicy() {}

  /**
   * SHA-256 of the session, base64url without padding. The server puts the same value in each
   * push's "binding", and consent is stored as it.
   */
  static String binding(String session) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256")
        .digest(session.getBytes(StandardCharsets.UTF_8));
      return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * True only when there is a session and both the stored consent and the given binding belong to
   * it.
   */
  static boolean allowedBinding(String session, String consent, String binding) {
    if (session == null) return false;
    String expected = binding(session);
    return expected.equals(consent) && expected.equals(binding);
  }

  /**
   * The binding must be allowed and expiresAt a whole number of epoch seconds after now.
   */
  static boolean allowed(String session, String consent, String binding, String expiresAt, long nowSeconds) {
    return allowedBinding(session, consent, binding)
      && expiresAt != null && expiresAt.matches("[0-9]{1,18}")
      && Long.parseLong(expiresAt) > nowSeconds;
  }

  /**
   * Returns the value only when it is an in-app path: one leading "/", not "//", no backslash and
   * no control character. Anything else, null included, gives "".
   */
  static String path(String value) {
    if (value == null || !value.startsWith("/") || value.startsWith("//") || value.contains("\\")
        || value.chars().anyMatch(Character::isISOControl)) return "";
    return value;
  }
}
