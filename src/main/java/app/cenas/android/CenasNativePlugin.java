/*
 * Connects the web layer to native Android features. API calls go through an OkHttp client that
 * keeps the session cookie in SecureStore instead of the WebView. Account and capture exports are
 * written to cache files and offered in the share sheet. Dictation and the contact picker run as
 * activity results, push state is managed through AndroidPush, and shared links, notification taps
 * and widget capture launches become retained events. Any response that ends or replaces the
 * session resets push state and clears cached exports under a shared lock. In-flight requests are
 * kept by id so `cancel` can abort them.
 */
package app.cenas.android;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The `notifications` alias maps to POST_NOTIFICATIONS. `getPermissionState` and
 * `requestPermissionForAlias` refer to it by that alias in the notification methods below.
 */
@CapacitorPlugin(
        name = "CenasNative",
        permissions = @Permission(
                alias = "notifications",
                strings = Manifest.permission.POST_NOTIFICATIONS
        )
)
public class CenasNativePlugin extends Plugin {
    /**
     * Sent as the Origin header on every proxied request and used as the base URL for export
     * downloads.
     */
    private static final String ORIGIN = "https://sample-host.example";
    /**
     * A session cookie value is stored only if it is exactly 43 characters from the URL-safe
     * alphabet. Any other value in Set-Cookie is ignored by `saveSessionCookie`.
     */
    private static final Pattern SESSION = Pattern.compile("^[A-Za-z0-9_-]{43}$");
    /**
     * The pattern is anchored at both ends, so only these two path shapes on the origin pass, with
     * no query, fragment or trailing slash.
     */
    private static final Pattern BUDDY_LINK = Pattern.compile(
            "^https://sample-host\\.example/(?:app/b/[A-Za-z0-9_-]{24}|s/[A-Za-z0-9_-]{32})$");
    private static final MediaType JSON = MediaType.get("application/json");
    /**
     * Maps a caller-chosen request id to its in-flight OkHttp call. It is concurrent because
     * entries are removed on OkHttp worker threads while `cancel` removes them from plugin calls.
     */
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    /**
     * This is the same monitor object SecureStore exposes. Each read-compare-update of the session
     * here is serialized with any other code locking on it.
     */
    private final Object lock = SecureStore.LOCK;
    private SecureStore store;
    /**
     * Holds the widget capture mode until JavaScript fetches it with `consumeCaptureIntent`. A
     * newer widget launch overwrites it.
     */
    private String pendingCapture;
    /**
     * Redirects are not followed, so a 3xx reaches `request` and is rejected. OkHttp keeps no
     * cookies, so the session cookie is added by hand and read back from Set-Cookie. The call
     * timeout caps the whole exchange, body included.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false).cookieJar(CookieJar.NO_COOKIES)
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(75, TimeUnit.SECONDS)
            .callTimeout(90, TimeUnit.SECONDS).build();
    /**
     * Each flag is reserved before an activity is launched and cleared in its result callback.
     * This keeps a second dictation or contact pick from starting while one is open.
     */
    private final AtomicBoolean dictatingRequest = new AtomicBoolean(false);
    private final AtomicBoolean pickingContact = new AtomicBoolean(false);

    /**
     * The store is created first because every later step and plugin method reads it. Exports
     * older than a day from earlier runs are pruned, then the launch intent is checked for a
     * share, a notification tap and a widget capture.
     */
    @Override public void load() {
        store = new SecureStore(getContext());
        cleanupAccountExports(false);
        captureShare(getActivity().getIntent());
        captureNotification(getActivity().getIntent());
        captureIntent(getActivity().getIntent());
        AndroidPush.get(getContext()).refresh();
    }
    /**
     * Intents delivered to the running activity go through the same three checks as the launch
     * intent in `load`.
     */
    @Override protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        captureShare(intent);
        captureNotification(intent);
        captureIntent(intent);
    }
    /**
     * Push registration is refreshed on every resume as well as on load.
     */
    @Override protected void handleOnResume() { AndroidPush.get(getContext()).refresh(); }
    /**
     * The last argument retains the event until a listener consumes it, so a listener added after
     * startup still receives the tap.
     */
    private void captureNotification(Intent intent) {
        if (AndroidPush.get(getContext()).capture(intent))
            notifyListeners("notificationOpened", new JSObject(), true);
    }
    /**
     * Only widget capture intents are handled. The action and extra are cleared before validating,
     * so the same Intent object does not fire again if it is checked later. The event carries no
     * data; JavaScript reads the mode through `consumeCaptureIntent`.
     */
    private void captureIntent(Intent intent) {
        if (intent == null || !CaptureWidget.ACTION.equals(intent.getAction())) return;
        String mode = intent.getStringExtra("captureMode");
        intent.setAction(null);
        intent.removeExtra("captureMode");
        if (CaptureWidget.validMode(mode)) {
            pendingCapture = mode;
            notifyListeners("captureOpened", new JSObject(), true);
        }
    }
    /**
     * One-shot: it returns an empty string when nothing is pending and clears the mode, so a
     * second call returns an empty string.
     */
    @PluginMethod public void consumeCaptureIntent(PluginCall call) {
        JSObject out = new JSObject();
        out.put("mode", pendingCapture == null ? "" : pendingCapture);
        pendingCapture = null;
        call.resolve(out);
    }

    /**
     * Only ACTION_SEND is handled, and the action is cleared so the share is not replayed. When
     * `SharedLink.extract` yields null, the listener gets an `error` flag instead of a `url`.
     */
    private void captureShare(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        String url = SharedLink.extract(intent.getCharSequenceExtra(Intent.EXTRA_TEXT));
        intent.setAction(null);
        JSObject event = new JSObject();
        if (url == null) event.put("error", true); else event.put("url", url);
        notifyListeners("sharedLink", event, true);
    }

    /**
     * Only the two listed locales are accepted. The flag is claimed atomically before launch and
     * released again if the recognizer cannot start, so a later attempt is not blocked.
     */
    @PluginMethod public void dictateRequest(PluginCall call) {
        String locale = call.getString("locale");
        if (!"pt-PT".equals(locale) && !"en-GB".equals(locale)) {
            call.reject("Unsupported dictation language."); return;
        }
        if (!dictatingRequest.compareAndSet(false, true)) {
            call.reject("Dictation already open."); return;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        try { startActivityForResult(call, intent, "requestDictated"); }
        catch (Exception unavailable) {
            dictatingRequest.set(false);
            call.reject("System dictation unavailable. Use keyboard dictation.");
        }
    }
    /**
     * The flag is cleared before the null check, so dictation can be reopened even when the saved
     * call was lost. A cancelled or empty result resolves with an empty object. Text is trimmed
     * and over 2000 characters is rejected; a 2001-character transcript fails, while exactly 2000
     * passes.
     */
    @ActivityCallback private void requestDictated(PluginCall call, ActivityResult result) {
        dictatingRequest.set(false);
        if (call == null) return;
        JSObject out = new JSObject();
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            ArrayList<String> results = result.getData()
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty()) {
                String text = results.get(0).trim();
                if (text.length() > 2000) { call.reject("Request too long."); return; }
                if (!text.isEmpty()) out.put("text", text);
            }
        }
        call.resolve(out);
    }

    /**
     * Picks from phone-number entries, so the returned URI points at a single number row.
     */
    @PluginMethod public void pickContact(PluginCall call) {
        if (!pickingContact.compareAndSet(false, true)) {
            call.reject("Contact picker already open."); return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        try { startActivityForResult(call, intent, "contactPicked"); }
        catch (Exception unavailable) {
            pickingContact.set(false);
            call.reject("Contact picker unavailable. Enter the number manually.");
        }
    }
    /**
     * A cancelled picker resolves with no data rather than rejecting. Only content URIs are
     * queried, and just the number column of the first row is read. A blank number rejects.
     */
    @ActivityCallback private void contactPicked(PluginCall call, ActivityResult result) {
        pickingContact.set(false);
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK) { call.resolve(); return; }
        Uri uri = result.getData() == null ? null : result.getData().getData();
        if (uri == null || !"content".equals(uri.getScheme())) {
            call.reject("Could not read the selected number."); return;
        }
        try (Cursor c = getContext().getContentResolver().query(uri,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                call.reject("Could not read the selected number."); return;
            }
            String phone = c.getString(
                    c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
            if (phone == null || phone.trim().isEmpty()) {
                call.reject("Choose a phone number."); return;
            }
            JSObject out = new JSObject();
            out.put("phone", phone);
            call.resolve(out);
        } catch (Exception unavailable) {
            call.reject("Could not read the selected number. Enter it manually.");
        }
    }

    /**
     * `ApiRequestPolicy.resolve` returns null for anything it does not allow, and that request is
     * rejected before any network call. The method defaults to GET when the caller gives none.
     */
    @PluginMethod public void request(PluginCall call) {
        String path = call.getString("path"), requestId = call.getString("requestId");
        String method = call.getString("method", "GET");
        HttpUrl url = ApiRequestPolicy.resolve(path, method);
        if (requestId == null || url == null) {
            call.reject("Unsupported Cenas API request."); return;
        }
        String routePath = url.encodedPath(), body = call.getString("body");
        // Captured before sending, so the response handler can tell whether the stored session
        // changed while the request was in flight.
        String initialSession = store.get("session");
        Request.Builder request = new Request.Builder()
                .url(url)
                .header("Origin", ORIGIN)
                .header("Accept", "application/json")
                .header("User-Agent", "CenasAndroid");
        if (initialSession != null) request.header("Cookie", "cenas_session=" + initialSession);
        // POST-style methods get an empty JSON body when none is given, because OkHttp requires a
        // body for them. Example: POST with no body sends zero bytes as JSON, DELETE with no body
        // sends none, and GET never sends one.
        RequestBody requestBody = body == null ? (method.equals("GET") || method.equals("DELETE") ? null
                : RequestBody.create(new byte[0], JSON)) : RequestBody.create(body.getBytes(StandardCharsets.UTF_8), JSON);
        request.method(method, method.equals("GET") ? null : requestBody);
        Call okCall = http.newCall(request.build());
        // The call is registered before it is enqueued, so `cancel` can find it as soon as this
        // method returns.
        calls.put(requestId, okCall);
        okCall.enqueue(new Callback() {
            @Override public void onFailure(Call ignored, IOException error) {
                // The entry is removed on completion, so a later cancel for this id does nothing.
                // Only this call's own entry is removed, not a newer call's under the same id.
                calls.remove(requestId, okCall);
                call.reject("Couldn’t reach Cenas. Check your connection and try again.");
            }
            @Override public void onResponse(Call ignored, Response response) {
                calls.remove(requestId, okCall);
                try (response) {
                    int status = response.code();
                    // Redirects are never followed, so any 3xx is treated as an error rather than
                    // passed to JavaScript.
                    if (status >= 300 && status < 400) {
                        call.reject("Unexpected redirect. Try again later."); return;
                    }
                    // The stored session is changed only if it still equals the one the request
                    // was sent with. A late response from an older session therefore cannot clear
                    // or overwrite a newer one.
                    synchronized (lock) {
                        if (equal(store.get("session"), initialSession)) {
                            // `&&` binds tighter than `||`, so any 401 clears the session whatever
                            // the path. Logout or delete clear it only on a 2xx; a 500 from logout
                            // leaves it.
                            if ((routePath.startsWith("/api/auth/logout")
                                    || routePath.equals("/api/me/delete")) && status >= 200 && status < 300 || status == 401) {
                                AndroidPush.get(getContext()).reset();
                                store.remove("session");
                                cleanupAccountExports(true);
                            } else if (status >= 200 && status < 300) {
                                saveSessionCookie(response);
                            }
                        }
                    }
                    // Content-Type defaults to JSON when absent. Only image and audio types are
                    // returned as binary.
                    String contentType = response.header("Content-Type", "application/json");
                    boolean binary = contentType.startsWith("image/") || contentType.startsWith("audio/");
                    // Size caps: 10 MB for binary capture files, 1 MB for other binary bodies, 5
                    // MB for text. Example: `/api/captures/x/file` with `image/jpeg` gets
                    // 10,000,000; a JSON body on the same path gets 5,000,000.
                    int maximum = binary ? (routePath.startsWith("/api/captures/") && routePath.endsWith("/file")
                            ? 10_000_000 : 1_000_000) : 5_000_000;
                    byte[] data = read(response.body(), maximum);
                    if (data == null) { call.reject("Response too large."); return; }
                    JSObject out = new JSObject();
                    out.put("status", status);
                    out.put("contentType", contentType);
                    out.put("binary", binary);
                    // Binary bodies are Base64-encoded without line breaks, so JavaScript receives
                    // one contiguous string.
                    out.put("body", binary ? Base64.encodeToString(data, Base64.NO_WRAP)
                            : new String(data, StandardCharsets.UTF_8));
                    call.resolve(out);
                } catch (Exception error) {
                    call.reject("Couldn’t read the answer from Cenas. Try again.");
                }
            }
        });
    }
    /**
     * With `all` true, every cached export is deleted. Otherwise only files last modified over 24
     * hours (86,400,000 ms) ago are deleted. A missing folder makes `listFiles` return null, and
     * the method returns.
     */
    private void cleanupAccountExports(boolean all) {
        File dir = new File(getContext().getCacheDir(), "account-exports");
        File[] files = dir.listFiles();
        if (files == null) return;
        long cutoff = System.currentTimeMillis() - 86_400_000L;
        for (File file : files) if (all || file.lastModified() < cutoff) file.delete();
    }
    @PluginMethod public void exportAccountData(PluginCall call) { exportData(call, null); }
    /**
     * Capture ids must be 36 characters of hex digits and dashes before `exportData` builds a URL
     * from them.
     */
    @PluginMethod public void exportCaptureFile(PluginCall call) {
        String id = call.getString("id");
        if (id == null || !id.matches("^[a-fA-F0-9-]{36}$")) {
            call.reject("Invalid scene."); return;
        }
        exportData(call, id);
    }
    /**
     * A null `captureID` means an account export. It needs a 6-digit `code` and is sent as a JSON
     * POST of `id` and `code`. Otherwise the capture file is fetched with GET. Invalid input and a
     * missing session both reject with code 401.
     */
    private void exportData(PluginCall call, String captureID) {
        String id = call.getString("id"), code = call.getString("code");
        String session = store.get("session");
        if (id == null || !id.matches("^[a-fA-F0-9-]{36}$")
                || ((captureID == null) && (code == null || !code.matches("^[0-9]{6}$")))
                || session == null) {
            call.reject("Not signed in.", "401"); return;
        }
        JSObject body = new JSObject();
        body.put("id", id);
        body.put("code", code);
        Request.Builder builder = new Request.Builder()
                .url(ORIGIN + (captureID == null ? "/api/me/export" : "/api/captures/" + captureID + "/file"))
                .header("Origin", ORIGIN).header("Cookie", "cenas_session=" + session)
                .header("Accept", "application/json");
        Request request = captureID == null ? builder.post(RequestBody.create(
                body.toString().getBytes(StandardCharsets.UTF_8), JSON)).build()
                : builder.get().build();
        http.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call ignored, IOException error) {
                call.reject("Could not complete this request. Please try again.");
            }
            @Override public void onResponse(Call ignored, Response response) {
                File exportFile = null;
                try (response) {
                    // Media-type parameters are stripped, so `application/json; charset=utf-8`
                    // compares as `application/json`.
                    String type = response.header("Content-Type", "").split(";")[0];
                    if (response.code() == 200 && (captureID != null
                            ? type.equals("image/jpeg") || type.equals("audio/mp4")
                            : type.equals("application/json"))) {
                        // Old exports are pruned before each new file is written.
                        cleanupAccountExports(false);
                        File dir = new File(getContext().getCacheDir(), "account-exports");
                        if (!dir.exists() && !dir.mkdirs()) throw new IOException();
                        // A random UUID keeps export file names unique. The extension follows the
                        // accepted type: `.json`, `.jpg` or `.m4a`.
                        File file = new File(dir, "cenas-data-" + UUID.randomUUID()
                                + (captureID == null ? ".json" : (type.equals("image/jpeg") ? ".jpg" : ".m4a")));
                        exportFile = file;
                        long total = 0;
                        try (InputStream in = response.body().byteStream();
                             FileOutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[16_384];
                            for (int read; (read = in.read(buffer)) != -1;) {
                                total += read;
                                // The running byte total is checked before each write. A download
                                // past 50 MB for account data or 10 MB for a capture deletes the
                                // partial file and rejects.
                                if (total > (captureID == null ? 50_000_000 : 10_000_000)) {
                                    file.delete();
                                    call.reject("Export is too large for this device. Try exporting in the web app."); return;
                                }
                                out.write(buffer, 0, read);
                            }
                        }
                        // The share sheet is started on the UI thread. The session is checked
                        // again under the lock because it may have ended during the download; in
                        // that case the file is deleted and the call rejects with 401.
                        getActivity().runOnUiThread(() -> {
                            synchronized (lock) {
                                if (!equal(store.get("session"), session)) {
                                    file.delete();
                                    call.reject("Not signed in.", "401"); return;
                                }
                                try {
                                    Uri uri = FileProvider.getUriForFile(getContext(),
                                            getContext().getPackageName() + ".fileprovider", file);
                                    Intent share = new Intent(Intent.ACTION_SEND)
                                            .setType(type).putExtra(Intent.EXTRA_STREAM, uri);
                                    // Setting ClipData along with the read grant lets the chosen
                                    // app read the content URI.
                                    share.setClipData(ClipData.newRawUri("Cenas data", uri));
                                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    getActivity().startActivity(Intent.createChooser(share, "Cenas"));
                                    JSObject out = new JSObject(); out.put("shared", true); call.resolve(out);
                                } catch (Exception error) {
                                    file.delete();
                                    call.reject("Could not complete this request. Please try again.");
                                }
                            }
                        });
                        // Resolution now happens in the UI-thread task, so the error handling
                        // below is skipped.
                        return;
                    }
                    // A 401 clears the session only if it is still the one this export used, as in
                    // `request`.
                    if (response.code() == 401) synchronized (lock) {
                        if (equal(store.get("session"), session)) {
                            AndroidPush.get(getContext()).reset();
                            store.remove("session");
                            cleanupAccountExports(true);
                        }
                    }
                    // At most 8 KB of the error body is read. If it parses as JSON, its `error`
                    // field becomes the message. A body that is not JSON throws and falls through
                    // to the generic message in the catch below.
                    byte[] data = read(response.body(), 8_192);
                    String message = "Could not complete this request. Please try again.";
                    if (data != null) message = new JSObject(new String(data, StandardCharsets.UTF_8))
                            .optString("error", message);
                    call.reject(message, String.valueOf(response.code()));
                } catch (Exception error) {
                    if (exportFile != null) exportFile.delete();
                    call.reject("Could not complete this request. Please try again.");
                }
            }
        });
    }
    /**
     * `Cookie.parse` applies the request URL's domain and path rules. Only a secure session cookie
     * with a value matching SESSION is stored, and push is reset when the stored value changes.
     */
    private void saveSessionCookie(Response response) throws Exception {
        HttpUrl url = response.request().url();
        for (String header : response.headers("Set-Cookie")) {
            Cookie cookie = Cookie.parse(url, header);
            if (cookie != null && "cenas_session".equals(cookie.name()) && cookie.secure()
                    && SESSION.matcher(cookie.value()).matches()) {
                if (!equal(store.get("session"), cookie.value())) AndroidPush.get(getContext()).reset();
                store.put("session", cookie.value());
            }
        }
    }
    /**
     * Returns an empty array for a null body and null once the running total passes `max`.
     * Example: with `max` 8,192, a 10,000-byte body returns null after its first 16 KB read.
     */
    private static byte[] read(ResponseBody body, int max) throws IOException {
        if (body == null) return new byte[0];
        try (InputStream in = body.byteStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16_384];
            for (int read, total = 0; (read = in.read(buffer)) != -1;) {
                total += read; if (total > max) return null; out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
    /**
     * Null-safe equality: two nulls count as equal, so a request sent without a session still
     * matches a store with no session.
     */
    private static boolean equal(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    /**
     * On API 33 and later, the runtime permission is checked first: DENIED gives `denied` and any
     * other non-granted state gives `prompt`. Otherwise the result comes from the system switch,
     * so on API 30 with notifications blocked in settings it returns `denied`.
     */
    private String notificationPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            PermissionState state = getPermissionState("notifications");
            if (state != PermissionState.GRANTED) return state == PermissionState.DENIED
                    ? "denied" : "prompt";
        }
        return NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
                ? "granted" : "denied";
    }
    /**
     * Adapts an AndroidPush callback to a plugin result. The current permission is added to the
     * `configured` and `enabled` values, and any error string rejects the call.
     */
    private AndroidPush.Result pushResult(PluginCall call) {
        return (data, err) -> {
            if (err != null) { call.reject(err); return; }
            JSObject out = new JSObject();
            out.put("configured", data.optBoolean("configured"));
            out.put("enabled", data.optBoolean("enabled"));
            out.put("permission", notificationPermission());
            call.resolve(out);
        };
    }
    @PluginMethod public void notificationsStatus(PluginCall call) {
        AndroidPush.get(getContext()).status(pushResult(call));
    }
    /**
     * Not-configured push rejects. On API 33 and later without the grant, the permission is
     * requested first and the flow continues in the callback; otherwise the callback runs
     * directly.
     */
    @PluginMethod public void enableNotifications(PluginCall call) {
        if (!AndroidPush.get(getContext()).configured()) {
            call.reject("As notificações ainda estão a ser configuradas."); return;
        }
        if (Build.VERSION.SDK_INT >= 33 && !"granted".equals(notificationPermission())) {
            requestPermissionForAlias("notifications", call, "notificationsPermissionResult");
            return;
        }
        notificationsPermissionResult(call);
    }
    /**
     * The permission is checked again here because the user may have refused the request.
     */
    @PermissionCallback private void notificationsPermissionResult(PluginCall call) {
        if (!"granted".equals(notificationPermission())) {
            call.reject("Permite as notificações nas Definições do Android."); return;
        }
        AndroidPush.get(getContext()).enable(pushResult(call));
    }
    @PluginMethod public void disableNotifications(PluginCall call) {
        AndroidPush.get(getContext()).disable(pushResult(call));
    }
    @PluginMethod public void testNotification(PluginCall call) {
        AndroidPush.get(getContext()).test((data, err) -> {
            if (err == null) call.resolve(); else call.reject(err);
        });
    }
    @PluginMethod public void consumeNotificationPath(PluginCall call) {
        JSObject out = new JSObject();
        out.put("path", AndroidPush.get(getContext()).consume());
        call.resolve(out);
    }
    /**
     * API 26 and later open the app's notification settings directly; older versions open the app
     * details screen.
     */
    @PluginMethod public void openNotificationSettings(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                Intent intent = Build.VERSION.SDK_INT >= 26
                        ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                        : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getContext().getPackageName()));
                getActivity().startActivity(intent); call.resolve();
            } catch (Exception error) { call.reject("Não foi possível abrir as Definições."); }
        });
    }
    /**
     * A missing id becomes an empty string, and the call resolves whether or not anything was
     * found. A cancelled OkHttp call reports through `onFailure`, so the original request then
     * rejects.
     */
    @PluginMethod public void cancel(PluginCall call) {
        Call okCall = calls.remove(call.getString("requestId", ""));
        if (okCall != null) okCall.cancel();
        call.resolve();
    }
    /**
     * `enabled` only reports whether a session is stored.
     */
    @PluginMethod public void shareStatus(PluginCall call) {
        JSObject out = new JSObject();
        out.put("enabled", store.get("session") != null);
        call.resolve(out);
    }
    @PluginMethod public void connectShare(PluginCall call) {
        if (store.get("session") == null) {
            call.reject("Inicia sessão no Cenas antes de partilhar."); return;
        }
        JSObject out = new JSObject();
        out.put("enabled", true);
        call.resolve(out);
    }
    /**
     * Only https links with a host and no user info are opened. BROWSABLE limits the intent to
     * activities that accept links from a browser.
     */
    @PluginMethod public void openExternal(PluginCall call) {
        Uri uri = Uri.parse(call.getString("url", ""));
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
            call.reject("Unsupported link."); return;
        }
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            call.resolve();
        } catch (Exception error) { call.reject("Could not open the link."); }
    }
    /**
     * On a mismatch this rejects the call itself and returns null, so callers only need to return.
     */
    private String buddyLink(PluginCall call) {
        String value = call.getString("url", "");
        if (!BUDDY_LINK.matcher(value).matches()) {
            call.reject("Unsupported buddy link.");
            return null;
        }
        return value;
    }
    @PluginMethod public void shareBuddyLink(PluginCall call) {
        String url = buddyLink(call);
        if (url == null) return;
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url);
        getActivity().runOnUiThread(() -> {
            try {
                getActivity().startActivity(Intent.createChooser(share, "Cenas"));
                JSObject out = new JSObject(); out.put("shared", true); call.resolve(out);
            } catch (Exception error) { call.reject("Could not share the buddy link."); }
        });
    }
    @PluginMethod public void copyBuddyLink(PluginCall call) {
        String url = buddyLink(call);
        if (url == null) return;
        // The clipboard is set on the UI thread; `call.resolve` follows in the same task.
        getActivity().runOnUiThread(() -> {
            ClipboardManager clipboard = (ClipboardManager)
                    getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Cenas buddy link", url));
            call.resolve();
        });
    }

}
