package app.cenas.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.cenas.android.stubs.CenasServerStandIn;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The jobs that reach the Cenas server, through the plugin as the bridge calls it. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
  private static final String JPEG = Base64.getEncoder().encodeToString(new byte[] { -1, -40, -1, 0, 1 });
  private WebLayer web;

  @Before
  public void start() throws Exception {
    CenasServerStandIn.start();
    web = WebLayer.start(null);
  }

  static JSONObject options(Object... pairs) throws Exception {
    JSONObject options = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
    return options;
  }

  static JSONObject ok(JSONObject reply) {
    assertTrue(reply.toString(), reply.optBoolean("success"));
    return reply.optJSONObject("data");
  }

  static String error(JSONObject reply) throws Exception {
    assertFalse(reply.toString(), reply.optBoolean("success"));
    return reply.getJSONObject("error").getString("message");
  }

  private JSONObject request(String method, String path, Object body) throws Exception {
    return web.call("request", options("requestId", "r", "method", method, "path", path,
      "body", body == null ? null : body.toString()));
  }

  private JSONObject signIn(String email) throws Exception {
    return signIn(web, email);
  }

  /** Signs in through request, as the web layer does, and returns the account. */
  static JSONObject signIn(WebLayer web, String email) throws Exception {
    JSONObject login = web.call("request", options("requestId", "login", "method", "POST",
      "path", "/api/auth/login", "body", options("email", email).toString()));
    return new JSONObject(ok(login).getString("body"));
  }

  private String capture(String type) throws Exception {
    JSONObject made = ok(request("POST", "/api/captures", options("type", type, "data", JPEG)));
    return new JSONObject(made.getString("body")).getString("id");
  }

  private boolean signedIn() throws Exception {
    return ok(web.call("shareStatus", new JSONObject())).getBoolean("enabled");
  }

  @Test
  public void requestCarriesTheStoredSessionUntilSignOutOrA401() throws Exception {
    String id = signIn("ana@example.com").getString("id");
    assertEquals(id, new JSONObject(ok(request("GET", "/api/me", null)).getString("body")).getString("id"));
    JSONObject file = ok(request("GET", "/api/captures/" + capture("image/jpeg") + "/file", null));
    assertTrue(file.getBoolean("binary"));
    assertEquals(JPEG, file.getString("body"));

    assertEquals(200, ok(request("POST", "/api/auth/logout", null)).getInt("status"));
    assertFalse(signedIn());
    new SecureStore(web.activity).put("session", "x".repeat(43));
    assertEquals(401, ok(request("GET", "/api/me", null)).getInt("status"));
    assertFalse(signedIn());

    assertEquals("Unsupported Cenas API request.", error(request("GET", "/api/../me", null)));
    assertEquals("Unsupported Cenas API request.", error(request("TRACE", "/api/me", null)));
  }

  @Test
  public void cancelRejectsTheRequestInFlight() throws Exception {
    CountDownLatch arrived = new CountDownLatch(1);
    CountDownLatch answer = new CountDownLatch(1);
    HttpsServer server = CenasServerStandIn.start();
    server.createContext("/api/items/held", exchange -> {
      arrived.countDown();
      try {
        answer.await();
      } catch (InterruptedException ignored) {
        // Answers at once.
      }
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    try {
      String held = web.send("request", options("requestId", "held", "path", "/api/items/held"));
      assertTrue(arrived.await(30, TimeUnit.SECONDS));
      ok(web.call("cancel", options("requestId", "held")));
      assertEquals("Couldn’t reach Cenas. Check your connection and try again.", error(web.reply(held)));
      ok(web.call("cancel", options("requestId", "unknown")));
    } finally {
      answer.countDown();
      server.removeContext("/api/items/held");
    }
  }

  @Test
  public void exportAccountDataSharesTheExport() throws Exception {
    String id = signIn("export@example.com").getString("id");
    assertTrue(ok(web.call("exportAccountData", options("id", id, "code", "123456"))).getBoolean("shared"));
    Intent chooser = shadowOf(web.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("app.cenas.android.fileprovider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    File[] files = new File(web.activity.getCacheDir(), "account-exports").listFiles();
    assertTrue(Files.readString(files[0].toPath()).contains(id));

    String other = UUID.randomUUID().toString();
    assertEquals("This export is not yours.", error(web.call("exportAccountData", options("id", other, "code", "123456"))));
    JSONObject badCode = web.call("exportAccountData", options("id", id, "code", "12345"));
    assertEquals("401", badCode.getJSONObject("error").getString("code"));
    ok(request("POST", "/api/auth/logout", null));
    JSONObject signedOut = web.call("exportAccountData", options("id", id, "code", "123456"));
    assertEquals("401", signedOut.getJSONObject("error").getString("code"));
  }

  @Test
  public void exportCaptureFileSharesTheCapture() throws Exception {
    signIn("capture@example.com");
    String id = capture("audio/mp4");
    assertTrue(ok(web.call("exportCaptureFile", options("id", id))).getBoolean("shared"));
    Intent share = shadowOf(web.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("audio/mp4", share.getType());
    File[] files = new File(web.activity.getCacheDir(), "account-exports").listFiles();
    assertTrue(files[0].getName().endsWith(".m4a"));
    assertEquals(JPEG, Base64.getEncoder().encodeToString(Files.readAllBytes(files[0].toPath())));
    assertEquals("Invalid scene.", error(web.call("exportCaptureFile", options("id", "../me"))));
  }

  @Test
  public void shareFollowsTheSession() throws Exception {
    assertEquals("Inicia sessão no Cenas antes de partilhar.", error(web.call("connectShare", new JSONObject())));
    signIn("share@example.com");
    assertTrue(signedIn());
    assertTrue(ok(web.call("connectShare", new JSONObject())).getBoolean("enabled"));
  }

  @Test
  public void notificationsRegisterThisDeviceOnTheServer() throws Exception {
    shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    signIn("push@example.com");
    assertEquals("Liga primeiro as notificações.", error(web.call("testNotification", new JSONObject())));
    assertTrue(ok(web.call("enableNotifications", new JSONObject())).getBoolean("enabled"));
    JSONObject status = ok(web.call("notificationsStatus", new JSONObject()));
    assertTrue(status.getBoolean("configured"));
    assertTrue(status.getBoolean("enabled"));
    assertEquals("granted", status.getString("permission"));
    ok(web.call("testNotification", new JSONObject()));
    assertFalse(ok(web.call("disableNotifications", new JSONObject())).getBoolean("enabled"));
    assertFalse(ok(web.call("notificationsStatus", new JSONObject())).getBoolean("enabled"));
  }

  @Test
  public void enableNotificationsAsksForThePermission() throws Exception {
    signIn("denied@example.com");
    String enable = web.send("enableNotifications", new JSONObject());
    ShadowActivity.PermissionsRequest asked = WebLayer.await(() -> shadowOf(web.activity).getLastRequestedPermission());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    web.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
      new int[] { PackageManager.PERMISSION_DENIED });
    assertEquals("Permite as notificações nas Definições do Android.", error(web.reply(enable)));
  }

  @Test
  public void pushRefreshRegistersAgainOnlyWhenStale() throws Exception {
    shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    signIn("refresh@example.com");
    ok(web.call("enableNotifications", new JSONObject()));
    SecureStore store = new SecureStore(web.activity);
    String fresh = store.get("push-refresh");
    String stale = Long.toString(System.currentTimeMillis() - 43_200_000L);
    for (String last : new String[] { fresh, stale }) {
      store.put("push-refresh", last);
      web.controller.pause().resume();
      WebLayer.await(() -> true);
      // Status queues behind any registration that the refresh queued, so it has finished.
      assertTrue(ok(web.call("notificationsStatus", new JSONObject())).getBoolean("enabled"));
      assertEquals(last == fresh, last.equals(store.get("push-refresh")));
    }
  }
}
