package app.cenas.android;

import static app.cenas.android.ServerJobsTest.error;
import static app.cenas.android.ServerJobsTest.ok;
import static app.cenas.android.ServerJobsTest.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.speech.RecognizerIntent;

import app.cenas.android.stubs.CenasServerStandIn;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The jobs that start on the device, each done as the device would do it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
  private WebLayer web;

  /** The device's contacts app, answering for the number that was picked. */
  public static class Contacts extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(columns);
      cursor.addRow(new Object[] { "+351 912 345 678" });
      return cursor;
    }
    @Override public String getType(Uri uri) { return Phone.CONTENT_ITEM_TYPE; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  private JSONObject call(String method, Object... options) throws Exception {
    return web.call(method, options(options));
  }

  private JSONObject listen(String event) throws Exception {
    return web.reply(web.send("addListener", options("eventName", event)));
  }

  /** What the app started last, after the plugin's thread had its turn. */
  private Intent started() throws Exception {
    return WebLayer.await(() -> shadowOf(web.activity.getApplication()).getNextStartedActivity());
  }

  private IntentForResult startedForResult() throws Exception {
    return WebLayer.await(() -> shadowOf(web.activity).getNextStartedActivityForResult());
  }

  @Test
  public void captureWidgetButtonsOpenTheirCaptureMode() throws Exception {
    web = WebLayer.start(null);
    AppWidgetManager manager = AppWidgetManager.getInstance(web.activity);
    int widget = shadowOf(manager).createWidget(CaptureWidget.class, R.layout.capture_widget);
    new CaptureWidget().onAppWidgetOptionsChanged(web.activity, manager, widget, new Bundle());
    shadowOf(manager).getViewFor(widget).findViewById(R.id.capture_photo).performClick();
    web.controller.newIntent(started());
    ok(listen("captureOpened"));
    assertEquals("photo", ok(call("consumeCaptureIntent")).getString("mode"));
    assertEquals("", ok(call("consumeCaptureIntent")).getString("mode"));
  }

  @Test
  public void sharedTextReportsItsLink() throws Exception {
    web = WebLayer.start(new Intent(Intent.ACTION_SEND).setType("text/plain")
      .putExtra(Intent.EXTRA_TEXT, "Vê isto https://example.com/x"));
    String listener = web.send("addListener", options("eventName", "sharedLink"));
    assertEquals("https://example.com/x", ok(web.reply(listener)).getString("url"));
    web.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
      .putExtra(Intent.EXTRA_TEXT, "sem ligação"));
    assertTrue(ok(web.reply(listener)).getBoolean("error"));
  }

  @Test
  public void dictationResolvesWithTheRecognizedText() throws Exception {
    web = WebLayer.start(null);
    assertEquals("Unsupported dictation language.", error(call("dictateRequest", "locale", "fr-FR")));
    String dictation = web.send("dictateRequest", options("locale", "pt-PT"));
    IntentForResult recognizer = startedForResult();
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
    assertEquals("pt-PT", recognizer.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertEquals("Dictation already open.", error(call("dictateRequest", "locale", "en-GB")));
    ArrayList<String> heard = new ArrayList<>(List.of(" Comprar pão "));
    shadowOf(web.activity).receiveResult(recognizer.intent, Activity.RESULT_OK,
      new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
    assertEquals("Comprar pão", ok(web.reply(dictation)).getString("text"));
  }

  @Test
  public void pickedContactGivesItsNumber() throws Exception {
    web = WebLayer.start(null);
    Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    String pick = web.send("pickContact", new JSONObject());
    IntentForResult picker = startedForResult();
    assertEquals(Phone.CONTENT_TYPE, picker.intent.getType());
    shadowOf(web.activity).receiveResult(picker.intent, Activity.RESULT_OK,
      new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
    assertEquals("+351 912 345 678", ok(web.reply(pick)).getString("phone"));

    String cancelled = web.send("pickContact", new JSONObject());
    shadowOf(web.activity).receiveResult(startedForResult().intent, Activity.RESULT_CANCELED, null);
    JSONObject none = ok(web.reply(cancelled));
    assertFalse(none != null && none.has("phone"));
  }

  /** Signed in with notifications enabled; returns the service that Firebase delivers to. */
  private CenasMessagingService optIn() throws Exception {
    CenasServerStandIn.start();
    web = WebLayer.start(null);
    shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ServerJobsTest.signIn(web, "push@example.com");
    ok(call("enableNotifications"));
    return Robolectric.setupService(CenasMessagingService.class);
  }

  private RemoteMessage message(String id, String session, long expiresAt) {
    return new RemoteMessage(id, Map.of("binding", NotificationPolicy.binding(session),
      "expiresAt", Long.toString(expiresAt), "body", "Tens uma tarefa.", "url", "/app/tasks/1"));
  }

  private List<Notification> shown() {
    return shadowOf(web.activity.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test
  public void pushMessageIsShownOnlyForThisSessionBeforeItExpires() throws Exception {
    CenasMessagingService service = optIn();
    String session = new SecureStore(web.activity).get("session");
    long now = System.currentTimeMillis() / 1000;
    service.onMessageReceived(message("other", "x".repeat(43), now + 600));
    service.onMessageReceived(message("expired", session, now - 1));
    assertEquals(0, shown().size());
    service.onMessageReceived(message("due", session, now + 600));
    assertEquals("cenas_updates", shown().get(0).getChannelId());
    assertEquals("Tens uma tarefa.", shown().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void notificationTapOpensItsPathOnce() throws Exception {
    optIn().onMessageReceived(message("due", new SecureStore(web.activity).get("session"),
      System.currentTimeMillis() / 1000 + 600));
    shown().get(0).contentIntent.send();
    web.controller.newIntent(started());
    ok(listen("notificationOpened"));
    assertEquals("/app/tasks/1", ok(call("consumeNotificationPath")).getString("path"));
    assertEquals("", ok(call("consumeNotificationPath")).getString("path"));
  }

  @Test
  public void notificationSettingsOpenForThisApp() throws Exception {
    web = WebLayer.start(null);
    ok(call("openNotificationSettings"));
    Intent settings = started();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals("app.cenas.android", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void onlyPlainHttpsLinksOpenOutside() throws Exception {
    web = WebLayer.start(null);
    ok(call("openExternal", "url", "https://example.com/a"));
    Intent view = started();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.com/a", view.getDataString());
    assertEquals("Unsupported link.", error(call("openExternal", "url", "http://example.com/a")));
    assertEquals("Unsupported link.", error(call("openExternal", "url", "https://me@example.com/a")));
  }

  @Test
  public void buddyLinksAreSharedAndCopied() throws Exception {
    web = WebLayer.start(null);
    String link = "https://sample-host.example/app/b/" + "a".repeat(24);
    assertTrue(ok(call("shareBuddyLink", "url", link)).getBoolean("shared"));
    Intent chooser = started();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    ok(call("copyBuddyLink", "url", link));
    ClipboardManager clipboard = web.activity.getSystemService(ClipboardManager.class);
    assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    String other = "https://sample-host.example/s/" + "a".repeat(24);
    assertEquals("Unsupported buddy link.", error(call("shareBuddyLink", "url", other)));
  }
}
