/*
 * Handles this device's push registration with the server for the signed-in session. It keeps
 * consent, token, refresh time and a pending notification target in SecureStore. Each public call
 * reads the session and a generation counter under SecureStore.LOCK, runs network work on a
 * single-thread queue, then rechecks that both are unchanged before writing state. Bumping the
 * generation in enable or reset therefore makes earlier in-flight work drop its result. Outcomes
 * go back through Result from the queue thread or a Firebase listener. capture stores a tapped
 * notification's target and consume hands it out once.
 */
package app.cenas.android;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

final class AndroidPush {
  /**
   * Process-wide singleton, created lazily by get under the class lock.
   */
  private static AndroidPush instance;
  /**
   * Every caller here passes either a value with a null error, or a null value with a Portuguese
   * message for the user.
   */
  interface Result { void done(JSONObject value, String error); }

  private final Context context;
  private final SecureStore store;
  /**
   * One worker thread, so queued requests run one at a time in the order they were submitted.
   */
  private final ExecutorService queue = Executors.newSingleThreadExecutor();
  /**
   * No redirects are followed and no cookies are kept, so the session cookie set on each request
   * is not carried to a redirect target. Each call is capped at 10 seconds in total.
   */
  private final OkHttpClient http = new OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .cookieJar(CookieJar.NO_COOKIES)
    .callTimeout(10, TimeUnit.SECONDS)
    .build();
  /**
   * Read and changed only under SecureStore.LOCK. enable and reset increment it, and current
   * compares a captured value against it to spot a newer enable or a reset.
   */
  private long generation;

  static synchronized AndroidPush get(Context context) {
    // Keeping the application context stops the singleton from holding on to whatever Activity
    // first called get.
    if (instance == null) instance = new AndroidPush(context.getApplicationContext());
    return instance;
  }

  private AndroidPush(Context context) {
    this.context = context;
    store = new SecureStore(context);
  }

  /**
   * True once at least one Firebase app is initialised for this context; without one no token can
   * be fetched.
   */
  boolean configured() { return !FirebaseApp.getApps(context).isEmpty(); }

  /**
   * Stable per-install id, generated once as a random UUID and then reused. The caller holds LOCK,
   * so two threads cannot each create a different id.
   */
  private String deviceId() throws Exception {
    String id = store.get("push-device-id");
    if (id == null) {
      id = UUID.randomUUID().toString();
      store.put("push-device-id", id);
    }
    return id;
  }

  /**
   * Posts deviceId, environment and an optional token to the endpoint named by action, with the
   * session as a cookie. A non-2xx status, a missing body or a body over 8192 bytes throws;
   * otherwise the body is parsed as a JSON object.
   */
  private JSONObject request(String session, String method, String action, String token) throws Exception {
    String id; synchronized (SecureStore.LOCK) { id = deviceId(); }
    JSONObject body = new JSONObject().put("deviceId", id).put("environment", "android");
    if (token != null) body.put("token", token);
    Request request = new Request.Builder()
      .url(ApiRequestPolicy.ORIGIN + "/api/native/push/" + action)
      .header("Cookie", "cenas_session=" + session)
      .header("Origin", ApiRequestPolicy.ORIGIN)
      .header("User-Agent", "CenasAndroid")
      .method(method, RequestBody.create(body.toString(), MediaType.get("application/json")))
      .build();
    try (Response response = http.newCall(request).execute()) {
      if (!response.isSuccessful()) throw new IllegalStateException("server");
      ResponseBody responseBody = response.body();
      if (responseBody == null) throw new IllegalStateException("response");
      // Rejects responses larger than 8192 bytes.
      if (responseBody.source().request(8193)) throw new IllegalStateException("response");
      return new JSONObject(new String(responseBody.source().readByteArray(), StandardCharsets.UTF_8));
    }
  }

  /**
   * Must be called under LOCK. Example: work captured at generation 3 gives false once a reset has
   * moved the counter to 4, and also once the stored session has changed.
   */
  private boolean current(String session, long expected) {
    return expected == generation && session != null && session.equals(store.get("session"));
  }

  /**
   * Consent counts only if it equals the binding derived from this session, so an opt-in recorded
   * under an earlier session is ignored.
   */
  private boolean optedIn(String session) {
    return session != null && NotificationPolicy.binding(session).equals(store.get("push-consent"));
  }

  /**
   * With no Firebase app or no session, this returns an empty object without sending a request.
   * Otherwise enabled is the server's flag ANDed with a local opt-in and the system notification
   * setting.
   */
  void status(Result result) {
    final String session;
    final long started;
    synchronized (SecureStore.LOCK) { session = store.get("session"); started = generation; }
    if (!configured() || session == null) { result.done(new JSONObject(), null); return; }
    queue.execute(() -> {
      try {
        JSONObject value = request(session, "POST", "status", null);
        synchronized (SecureStore.LOCK) {
          // A session change, enable or reset during the request yields an empty object instead of
          // stale data.
          if (!current(session, started)) { result.done(new JSONObject(), null); return; }
          value.put("enabled", value.optBoolean("enabled")
            && optedIn(session)
            && NotificationManagerCompat.from(context).areNotificationsEnabled());
        }
        result.done(value, null);
      } catch (Exception error) {
        result.done(null, "Não foi possível verificar as notificações. Verifica a ligação.");
      }
    });
  }

  /**
   * The generation is bumped before the token is fetched, so any earlier enable or refresh still
   * in flight fails its current check and writes nothing.
   */
  void enable(Result result) {
    final String session;
    final long started;
    synchronized (SecureStore.LOCK) { session = store.get("session"); started = ++generation; }
    if (!configured() || session == null) {
      result.done(null, "As notificações ainda não estão configuradas.");
      return;
    }
    // The token arrives on Firebase's callback; register then moves the server call onto the
    // queue.
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      if (!task.isSuccessful() || task.getResult() == null) {
        result.done(null, "Não foi possível ligar ao Firebase. Tenta novamente.");
        return;
      }
      register(session, started, task.getResult(), true, result);
    });
  }

  /**
   * consent=true comes from enable and records the opt-in on success. consent=false comes from
   * refresh: it needs an existing opt-in and only updates the token and refresh time.
   */
  private void register(String session, long started, String token, boolean consent, Result result) {
    queue.execute(() -> {
      synchronized (SecureStore.LOCK) {
        if (!current(session, started) || (!consent && !optedIn(session))) {
          result.done(null, "A sessão mudou. Tenta novamente.");
          return;
        }
      }
      try {
        request(session, "POST", "device", token);
        boolean active;
        synchronized (SecureStore.LOCK) {
          // Checked again after the request, because the session may have changed or reset may
          // have run while it was in flight.
          active = current(session, started);
          if (active) {
            if (consent) store.put("push-consent", NotificationPolicy.binding(session));
            store.put("push-token", token);
            store.put("push-refresh", Long.toString(System.currentTimeMillis()));
          }
        }
        // A registration that became stale is removed on the server with a DELETE, and the caller
        // is asked to retry.
        if (!active) {
          request(session, "DELETE", "device", null);
          result.done(null, "A sessão mudou. Tenta novamente.");
          return;
        }
        result.done(new JSONObject().put("configured", true).put("enabled", true), null);
      } catch (Exception error) {
        result.done(null, "Não foi possível ligar as notificações. Tenta novamente.");
      }
    });
  }

  /**
   * Re-registers when the token differs from the stored one or the last registration is 12 hours
   * old or more. It does nothing without a current opt-in, a Firebase app or system permission to
   * notify.
   */
  void refresh() {
    final String session;
    final long started;
    synchronized (SecureStore.LOCK) {
      session = store.get("session");
      started = generation;
      // No valid session+consent binding means there is nothing valid to reconcile.
      if (!optedIn(session)) return;
    }
    if (!configured() || !NotificationManagerCompat.from(context).areNotificationsEnabled()) return;
    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
      synchronized (SecureStore.LOCK) {
        if (!current(session, started) || !optedIn(session)) return;
        long last;
        // A missing or unparsable time counts as 0, which makes the age check fail and forces
        // re-registration.
        try { last = Long.parseLong(store.get("push-refresh")); }
        catch (Exception ignored) { last = 0; }
        // 43,200,000 ms is 12 hours. The >= 0 test makes a clock set back before last count as
        // stale too.
        if (token.equals(store.get("push-token"))
            && System.currentTimeMillis() - last >= 0
            && System.currentTimeMillis() - last < 43_200_000L) return;
      }
      // Nothing waits on this outcome, so the callback does nothing.
      register(session, started, token, false, (value, error) -> {});
    });
  }

  // Clears the local push state and cancels shown notifications without contacting the server.
  void reset() {
    // The increment invalidates all work started earlier. Removing push-pending also drops any
    // notification target not yet consumed.
    synchronized (SecureStore.LOCK) {
      generation++;
      store.remove("push-consent");
      store.remove("push-pending");
      store.remove("push-token");
      store.remove("push-refresh");
      NotificationManagerCompat.from(context).cancelAll();
    }
  }

  /**
   * Local state is cleared under the same lock that read the session, so notifications stop even
   * if the server DELETE later fails. The error message says exactly that.
   */
  void disable(Result result) {
    final String session;
    synchronized (SecureStore.LOCK) {
      session = store.get("session");
      reset();
    }
    queue.execute(() -> {
      try {
        // With no session there is no cookie to send, so only the local reset happens.
        if (session != null) request(session, "DELETE", "device", null);
        result.done(new JSONObject().put("configured", configured()).put("enabled", false), null);
      } catch (Exception error) {
        result.done(null, "Desligadas neste Android. Não foi possível remover o registo no servidor; tenta novamente quando tiveres ligação.");
      }
    });
  }

  /**
   * The test push is sent only if, when the queued task runs, the session is still current and
   * opted in.
   */
  void test(Result result) {
    final String session;
    final long started;
    synchronized (SecureStore.LOCK) { session = store.get("session"); started = generation; }
    queue.execute(() -> {
      synchronized (SecureStore.LOCK) {
        if (!current(session, started) || !optedIn(session)) {
          result.done(null, "Liga primeiro as notificações.");
          return;
        }
      }
      try { result.done(request(session, "POST", "test", null), null); }
      catch (Exception error) { result.done(null, "Não foi possível enviar o teste. Tenta novamente."); }
    });
  }

  /**
   * Returns true only when a target was stored as push-pending, which requires NotificationPolicy
   * to accept the binding for the stored session and consent.
   */
  boolean capture(Intent intent) {
    if (intent == null || !intent.hasExtra("cenas-push-binding")) return false;
    String binding = intent.getStringExtra("cenas-push-binding");
    String expiry = intent.getStringExtra("cenas-push-expiry");
    String path = NotificationPolicy.path(intent.getStringExtra("cenas-push-path"));
    // The extras are stripped even when the binding is later rejected, so the same intent is never
    // handled twice.
    intent.removeExtra("cenas-push-binding");
    intent.removeExtra("cenas-push-expiry");
    intent.removeExtra("cenas-push-path");
    synchronized (SecureStore.LOCK) {
      String session = store.get("session");
      String consent = store.get("push-consent");
      if (!NotificationPolicy.allowedBinding(session, consent, binding)) return false;
      try { store.put("push-pending", new JSONObject()
        .put("binding", binding).put("expiresAt", expiry).put("path", path).toString()); return true; }
      catch (Exception error) { return false; }
    }
  }

  /**
   * One-shot: the pending entry is removed before it is checked. A missing entry, a bad entry, a
   * binding that no longer matches or an expiry that has passed all give "".
   */
  String consume() {
    synchronized (SecureStore.LOCK) {
      String raw = store.get("push-pending");
      store.remove("push-pending");
      try {
        JSONObject value = new JSONObject(raw);
        String session = store.get("session");
        String consent = store.get("push-consent");
        // The current time is passed in whole seconds.
        if (!NotificationPolicy.allowed(session, consent, value.optString("binding"),
            value.optString("expiresAt"), System.currentTimeMillis() / 1000L)) return "";
        // The path is sanitised again when read back, not taken as stored.
        return NotificationPolicy.path(value.optString("path"));
      } catch (Exception error) { return ""; }
    }
  }
}
