package app.cenas.android;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

final class SharedLink {
  private static final Pattern LINK =
    Pattern.compile("https?://[^\\s<>\"]+", Pattern.CASE_INSENSITIVE);

  private SharedLink() {}

  /**
   * The first http or https link in shared text, as okhttp3.HttpUrl parses it. Null when there is
   * none, and for null.
   */
  static String extract(CharSequence text) {
    if (text == null) return null;
    Matcher matcher = LINK.matcher(text);
    while (matcher.find()) {
      HttpUrl url = HttpUrl.parse(matcher.group());
      if (url != null) return url.toString();
    }
    return null;
  }
}
