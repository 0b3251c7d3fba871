/*
 * Builds MainActivity under Robolectric and drives its Capacitor bridge as page script would: call
 * and send post JSON messages to the bridge's handler, and reply picks the answer out of
 * RecordingWebView.SCRIPTS. The constructor resets statics first, as they outlive any one
 * WebLayer. All waiting goes through await, which runs the main looper before each check.
 */
package app.cenas.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;

import app.cenas.android.stubs.AndroidKeyStoreStandIn;

import com.getcapacitor.MessageHandler;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the device would (the Keystore, a WebView package) and plays the web layer's
 * part: posts messages to the bridge's "androidBridge" interface as native-bridge.js does, and
 * reads what the bridge sends back.
 */
final class WebLayer {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private final MessageHandler handler;
  /** Indexes of the scripts that a reply has already taken. */
  private final Set<Integer> taken = new HashSet<>();
  /**
   * Counter for send's callback ids; pre-increment makes them c1, c2 and so on, unique only within
   * one WebLayer.
   */
  private int callbacks;

  private WebLayer(Intent intent) {
    AndroidKeyStoreStandIn.install();
    // Capacitor's Bridge checks the WebView package's version, and Robolectric reports none.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Clears scripts left by an earlier WebLayer: reply scans the whole list, and since ids
    // restart at c1, an old script for the same id could be taken instead.
    RecordingWebView.SCRIPTS.clear();
    // AndroidPush and FileProvider's paths are kept once per process; each test's app is a new
    // process.
    ReflectionHelpers.setStaticField(AndroidPush.class, "instance", null);
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    // setup() takes the activity through create, start and resume, so the bridge and its WebView
    // exist when the handler is read below.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
      .getJavascriptInterface("androidBridge");
  }

  static WebLayer start(Intent intent) {
    return new WebLayer(intent);
  }

  /** Posts one message as native-bridge.js posts it and returns its callbackId. */
  String post(String message) throws Exception {
    handler.postMessage(message);
    return new JSONObject(message).getString("callbackId");
  }

  String send(String method, JSONObject options) throws Exception {
    return post(new JSONObject().put("type", "message").put("callbackId", "c" + ++callbacks)
      .put("pluginId", "CenasNative").put("methodName", method).put("options", options).toString());
  }

  /** Calls a CenasNative method and returns the reply that fromNative gets. */
  JSONObject call(String method, JSONObject options) throws Exception {
    return reply(send(method, options));
  }

  /**
   * Waits for the script the bridge sends for this callback that no earlier reply took (a
   * listener gets one per event).
   */
  JSONObject reply(String callbackId) throws Exception {
    String key = "\"callbackId\":\"" + callbackId + "\"";
    String script = await(() -> {
      for (int i = 0; i < RecordingWebView.SCRIPTS.size(); i++) {
        // taken.add is false for an index already used, so repeated reply calls with one
        // listener's id return its events one by one, in recording order.
        if (RecordingWebView.SCRIPTS.get(i).contains(key) && taken.add(i)) return RecordingWebView.SCRIPTS.get(i);
      }
      return null;
    });
    // Keeps the text between the first '(' and the last ')': a script x({"a":1}) yields {"a":1}.
    return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
  }

  /** Runs the main looper until the value is there, for 30 seconds at most. */
  static <T> T await(Supplier<T> value) throws InterruptedException {
    // Polls every 5 ms against a wall-clock deadline; the sleep lets other threads post to the
    // main looper between checks.
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      shadowOf(Looper.getMainLooper()).idle();
      T result = value.get();
      if (result != null) return result;
    }
    throw new AssertionError("Timed out");
  }
}
