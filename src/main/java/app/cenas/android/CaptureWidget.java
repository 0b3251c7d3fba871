/*
 * Home-screen widget whose three buttons each open MainActivity with the CAPTURE action and a
 * captureMode of note, photo or voice. Any change to the widget's options simply redraws it.
 */
package app.cenas.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

public class CaptureWidget extends AppWidgetProvider {
  static final String ACTION = "app.cenas.android.CAPTURE";

  /**
   * Only the three modes the widget sends pass; any other string, and null, gives false.
   */
  static boolean validMode(String mode) {
    return "note".equals(mode) || "photo".equals(mode) || "voice".equals(mode);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
    for (int widgetId : widgetIds) {
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.capture_widget);
      String[] modes = { "note", "photo", "voice" };
      int[] ids = { R.id.capture_note, R.id.capture_photo, R.id.capture_voice };
      for (int i = 0; i < modes.length; i++) {
        Intent intent = new Intent(context, MainActivity.class)
          .setAction(ACTION)
          .putExtra("captureMode", modes[i])
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code i gives each button its own PendingIntent. Intents that differ only in
        // extras would otherwise share one, and FLAG_UPDATE_CURRENT would overwrite the mode.
        PendingIntent pending = PendingIntent.getActivity(
          context, i, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(ids[i], pending);
      }
      manager.updateAppWidget(widgetId, views);
    }
  }

  @Override
  public void onAppWidgetOptionsChanged(
    Context context,
    AppWidgetManager manager,
    int widgetId,
    Bundle options
  ) {
    onUpdate(context, manager, new int[] { widgetId });
  }
}
