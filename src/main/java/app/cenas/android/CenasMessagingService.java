/*
 * Receives Firebase pushes. A new token triggers AndroidPush.refresh. Each data message becomes a
 * notification only if its binding and expiry pass NotificationPolicy for the stored session and
 * consent, and the system lets the app notify. Tapping it opens MainActivity with the binding,
 * expiry and sanitised path as the extras that AndroidPush.capture reads.
 */
package app.cenas.android;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class CenasMessagingService extends FirebaseMessagingService {
  private static final String CHANNEL = "cenas_updates";

  @Override
  public void onNewToken(String token) {
    AndroidPush.get(this).refresh();
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    // The checks and the notify run under the same lock AndroidPush uses, so a reset cannot slip
    // in between them.
    synchronized (SecureStore.LOCK) {
      SecureStore store = new SecureStore(this);
      if (!NotificationPolicy.allowed(
        store.get("session"), store.get("push-consent"),
        data.get("binding"), data.get("expiresAt"), System.currentTimeMillis() / 1000L
      )) return;
      if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return;
      // From API 33, posting also needs the runtime POST_NOTIFICATIONS permission.
      if (Build.VERSION.SDK_INT >= 33
          && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
          != PermissionChecker.PERMISSION_GRANTED) return;

      NotificationManager manager = getSystemService(NotificationManager.class);
      // Channels exist only from API 26; creating one that already exists leaves the user's
      // settings for it in place.
      if (Build.VERSION.SDK_INT >= 26) {
        manager.createNotificationChannel(
          new NotificationChannel(CHANNEL, "As tuas cenas", NotificationManager.IMPORTANCE_DEFAULT)
        );
      }

      // The id comes from the message id, or from the data map's text when there is none, so a
      // redelivered message replaces its notification. The per-id action keeps each notification's
      // PendingIntent separate.
      String key = message.getMessageId() != null ? message.getMessageId() : data.toString();
      int id = key.hashCode();
      Intent intent = new Intent(this, MainActivity.class)
        .setAction("app.cenas.android.NOTIFICATION." + id)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("cenas-push-binding", data.get("binding"))
        .putExtra("cenas-push-expiry", data.get("expiresAt"))
        .putExtra("cenas-push-path", NotificationPolicy.path(data.get("url")));

      String body = data.get("body");
      if (body == null) body = "Tens cenas à tua espera.";
      // Bodies longer than 250 characters are truncated to the first 250.
      if (body.length() > 250) body = body.substring(0, 250);

      // Private visibility makes the lock screen show the generic public version instead of the
      // body.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("Cenas")
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setPublicVersion(new NotificationCompat.Builder(this, CHANNEL)
          .setSmallIcon(R.drawable.ic_notification)
          .setContentTitle("Cenas")
          .setContentText("Tens cenas à tua espera.")
          .build())
        .setContentIntent(PendingIntent.getActivity(
          this, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        ));
      NotificationManagerCompat.from(this).notify(id, builder.build());
    }
  }
}
