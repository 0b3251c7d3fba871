package app.cenas.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.cenas.android.stubs.AndroidKeyStoreStandIn;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as the device would (the Keystore, a WebView package) and plays the web layer's
 * part: posts messages to the bridge's "androidBridge" interface as native-bridge.js does, and
 * waits for what the bridge sends back.
 */
final class WebLayer {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private final MessageHandler handler;
  private int callbacks;

  private WebLayer(Intent intent) {
    AndroidKeyStoreStandIn.install();
    // Capacitor's Bridge checks the WebView package's version, and Robolectric reports none.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    RecordingWebView.SCRIPTS.clear();
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
      .getJavascriptInterface("androidBridge");
  }

  static WebLayer start(Intent intent) {
    return new WebLayer(intent);
  }

  /** Posts one message as native-bridge.js posts it and returns the bridge's reply script. */
  String post(String message) throws Exception {
    handler.postMessage(message);
    return await("\"callbackId\":\"" + new JSONObject(message).getString("callbackId") + "\"");
  }

  /** Calls a CenasNative method with these options and returns the reply's JSON. */
  JSONObject call(String method, JSONObject options) throws Exception {
    String script = post(new JSONObject().put("type", "message").put("callbackId", "c" + ++callbacks)
      .put("pluginId", "CenasNative").put("methodName", method).put("options", options).toString());
    return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
  }

  /** Runs the main looper until a script holding the fragment has been sent, for 30 seconds at most. */
  String await(String fragment) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      shadowOf(Looper.getMainLooper()).idle();
      for (String script : RecordingWebView.SCRIPTS) if (script.contains(fragment)) return script;
    }
    throw new AssertionError("Nothing sent with " + fragment);
  }
}
