package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firebase's FirebaseApp: Firebase needs Google Play services and Google's servers,
 * which these machines lack. It acts as a build that has its Firebase config, so the default app
 * is always there, bound to the application that asks for it.
 */
public final class FirebaseApp {
  private static FirebaseApp defaultApp;
  private final Context context;

  private FirebaseApp(Context context) {
    this.context = context;
  }

  /**
   * Makes or rebinds the default app here, unlike Firebase, whose getApps only lists apps already
   * initialized.
   */
  public static synchronized List<FirebaseApp> getApps(Context context) {
    Context application = context.getApplicationContext();
    if (defaultApp == null || defaultApp.context != application) defaultApp = new FirebaseApp(application);
    return Collections.singletonList(defaultApp);
  }

  public static synchronized FirebaseApp getInstance() {
    if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
    return defaultApp;
  }

  public Context getApplicationContext() {
    return context;
  }
}
