package app.cenas.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.cenas.android.stubs.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  private static final String SESSION = "abc";
  /** SHA-256 of "abc", base64url without padding. */
  private static final String BINDING = "ungWv48Bz-pBQUDeXa4iI7ADYaOWF3qctBD_YfIAFa0";

  @Test
  public void notificationsNeedTheSessionsBindingAndAFutureExpiry() {
    assertEquals(BINDING, NotificationPolicy.binding(SESSION));
    assertTrue(NotificationPolicy.allowed(SESSION, BINDING, BINDING, "1001", 1000));
    assertFalse(NotificationPolicy.allowed(SESSION, BINDING, BINDING, "1000", 1000));
    assertFalse(NotificationPolicy.allowed(SESSION, BINDING, BINDING, "1e9", 1000));
    assertFalse(NotificationPolicy.allowed(SESSION, null, BINDING, "1001", 1000));
    assertFalse(NotificationPolicy.allowed(SESSION, BINDING, NotificationPolicy.binding("other"), "1001", 1000));
    assertFalse(NotificationPolicy.allowedBinding(null, BINDING, BINDING));
  }

  @Test
  public void notificationPathsStayInTheApp() {
    assertEquals("/app/items/1?x=y", NotificationPolicy.path("/app/items/1?x=y"));
    for (String path : new String[] { null, "", "app", "//evil.example", "/a\\b", "/a\nb", "https://x.example/" }) {
      assertEquals("", NotificationPolicy.path(path));
    }
  }

  @Test
  public void sharedTextGivesItsFirstWebLink() {
    assertEquals("https://example.com/a?b=c", SharedLink.extract("Olha isto: https://example.com/a?b=c e http://x.example"));
    assertNull(SharedLink.extract("sem ligação"));
    assertNull(SharedLink.extract(null));
  }

  @Test
  public void apiRequestsReachOnlyTheAllowedRoutesAndMethods() {
    assertEquals("https://notes.example/api/items/1?q=a%20b",
      ApiRequestPolicy.resolve("/api/items/1?q=a%20b", "PATCH").toString());
    String[] refused = {
      null, "/api/unknown", "/api", "/other/me", "/api/../me", "/api/me\\x", "/api/me#x",
      "/api/me\t", "/api/items%2fx", "/api/items/%5c", "/api/items/%25", "/api/./me", "/api//me"
    };
    for (String path : refused) assertNull(path, ApiRequestPolicy.resolve(path, "GET"));
    assertNull(ApiRequestPolicy.resolve("/api/me", "TRACE"));
  }

  @Test
  public void secureStoreValuesAreSharedBetweenInstances() throws Exception {
    AndroidKeyStoreStandIn.install();
    SecureStore first = new SecureStore(RuntimeEnvironment.getApplication());
    SecureStore second = new SecureStore(RuntimeEnvironment.getApplication());
    first.put("session", "value");
    assertEquals("value", second.get("session"));
    second.remove("session");
    assertNull(first.get("session"));
  }
}
