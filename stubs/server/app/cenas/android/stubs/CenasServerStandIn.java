package app.cenas.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the Cenas server (https://notes.example and https://sample-host.example), a separate
 * program: the routes the app calls, written from what it sends and reads, with state kept in
 * memory. It listens on 127.0.0.1:443 with the JVM's default TLS context, whose key store
 * (-Djavax.net.ssl.keyStore) holds a certificate for both names; the hosts file
 * (-Djdk.net.hosts.file) points the names at this machine.
 */
public final class CenasServerStandIn {
  private static final Pattern CAPTURE_FILE = Pattern.compile("^/api/captures/([0-9a-f-]{36})/file$");
  private static final SecureRandom RANDOM = new SecureRandom();
  private static HttpsServer server;

  private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
  private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
  /** Capture id to {"owner", "type", "data"}. */
  private final Map<String, JSONObject> captures = new ConcurrentHashMap<>();
  /** Push devices registered, keyed by session and device id, to their token. */
  private final Map<String, String> devices = new ConcurrentHashMap<>();

  private CenasServerStandIn() {}

  /**
   * Starts the stand-in once for this JVM and returns it, so a test can add a context of its own.
   */
  public static synchronized HttpsServer start() throws Exception {
    if (server != null) return server;
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    CenasServerStandIn state = new CenasServerStandIn();
    server.createContext("/", exchange -> {
      try (exchange) {
        state.handle(exchange);
      } catch (Exception error) {
        exchange.sendResponseHeaders(500, -1);
      }
    });
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return server;
  }

  private void handle(HttpExchange exchange) throws Exception {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getRawPath();
    String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    JSONObject body = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
    String route = method + " " + path;
    if (route.equals("POST /api/auth/login")) {
      String email = body.optString("email");
      if (email.isEmpty()) { send(exchange, 400, json("error", "Email required.")); return; }
      // The account is made on first sign-in.
      accounts.putIfAbsent(email, new JSONObject().put("id", UUID.randomUUID().toString()).put("email", email));
      JSONObject account = accounts.get(email);
      byte[] bytes = new byte[32];
      RANDOM.nextBytes(bytes);
      String session = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
      sessions.put(session, account);
      exchange.getResponseHeaders().add("Set-Cookie",
        "cenas_session=" + session + "; Path=/; Secure; HttpOnly");
      send(exchange, 200, account);
      return;
    }
    String session = session(exchange);
    if (route.equals("POST /api/auth/logout")) {
      if (session != null) sessions.remove(session);
      send(exchange, 200, new JSONObject());
      return;
    }
    JSONObject account = session == null ? null : sessions.get(session);
    if (account == null) { send(exchange, 401, json("error", "Not signed in.")); return; }
    String device = session + " " + body.optString("deviceId");
    Matcher file = CAPTURE_FILE.matcher(path);
    if (route.equals("GET /api/me")) {
      send(exchange, 200, account);
    } else if (route.equals("POST /api/me/export")) {
      if (!account.getString("id").equals(body.optString("id"))) {
        send(exchange, 403, json("error", "This export is not yours."));
      } else {
        send(exchange, 200, new JSONObject().put("account", account));
      }
    } else if (route.equals("POST /api/captures")) {
      String id = UUID.randomUUID().toString();
      captures.put(id, new JSONObject().put("owner", account.getString("id"))
        .put("type", body.getString("type")).put("data", body.getString("data")));
      send(exchange, 200, json("id", id));
    } else if (method.equals("GET") && file.matches()) {
      JSONObject capture = captures.get(file.group(1));
      if (capture == null || !capture.getString("owner").equals(account.getString("id"))) {
        send(exchange, 404, json("error", "Not found"));
        return;
      }
      byte[] data = Base64.getDecoder().decode(capture.getString("data"));
      exchange.getResponseHeaders().set("Content-Type", capture.getString("type"));
      exchange.sendResponseHeaders(200, data.length);
      exchange.getResponseBody().write(data);
    } else if (route.equals("POST /api/native/push/status")) {
      send(exchange, 200, new JSONObject().put("configured", true)
        .put("enabled", devices.containsKey(device)));
    } else if (route.equals("POST /api/native/push/device")) {
      devices.put(device, body.getString("token"));
      send(exchange, 200, json("enabled", true));
    } else if (route.equals("DELETE /api/native/push/device")) {
      devices.remove(device);
      send(exchange, 200, json("enabled", false));
    } else if (route.equals("POST /api/native/push/test")) {
      if (devices.containsKey(device)) send(exchange, 200, json("sent", 1));
      else send(exchange, 409, json("error", "This device is not registered."));
    } else {
      send(exchange, 404, json("error", "Not found"));
    }
  }

  private static String session(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Cookie");
    if (header == null) return null;
    for (String part : header.split(";")) {
      if (part.trim().startsWith("cenas_session=")) return part.trim().substring(14);
    }
    return null;
  }

  private static JSONObject json(String key, Object value) throws Exception {
    return new JSONObject().put(key, value);
  }

  private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
    byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, data.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(data);
    }
  }
}
