/*
 * Capacitor host activity; the custom plugin is registered before super.onCreate sets up the
 * bridge.
 */
package app.cenas.android;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle bundle) {
    registerPlugin(CenasNativePlugin.class);
    super.onCreate(bundle);
  }
}
