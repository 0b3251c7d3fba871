/*
 * Checks that a path and HTTP method name an allowed API route on the fixed origin, returning the
 * parsed HttpUrl or null when any test fails.
 */
package app.cenas.android;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

final class ApiRequestPolicy {
  static final String ORIGIN = "https://notes.example";
  private static final Pattern API = Pattern.compile(
    "^/api/(auth|me|items|captures|tasks|reminders|alerts|buddies|buddy-links|shares|"
      + "feed|digest|categories|ai|metrics)(/|$)"
  );
  private static final List<String> METHODS =
    Arrays.asList("GET", "POST", "PUT", "PATCH", "DELETE");

  private ApiRequestPolicy() {}

  /**
   * Example: /api/items/%2F fails the encoded-slash test, and /api/other fails the API pattern;
   * both give null.
   */
  static HttpUrl resolve(String path, String method) {
    if (path == null || !path.startsWith("/api/") || !METHODS.contains(method)
        || path.contains("..") || path.contains("\\")
        || path.contains("#")
        || path.chars().anyMatch(Character::isISOControl)) return null;

    int query = path.indexOf('?');
    String routePath = query < 0 ? path : path.substring(0, query);
    String routePathLower = routePath.toLowerCase(Locale.ROOT);
    // Only the part before '?' is scanned, so encoded characters in the query string are not
    // rejected here.
    if (routePathLower.contains("%2f") || routePathLower.contains("%5c") || routePathLower.contains("%25")) return null;
    HttpUrl url = HttpUrl.parse(ORIGIN + path);
    if (url == null || !"https".equals(url.scheme()) || !"notes.example".equals(url.host())
        || url.port() != 443 || !url.username().isEmpty() || !url.password().isEmpty()
        || url.fragment() != null || !url.encodedPath().equals(routePath)
        || !API.matcher(url.encodedPath()).find()) return null;
    return url;
  }
}
