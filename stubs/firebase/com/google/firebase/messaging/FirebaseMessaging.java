package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging, which needs Google Play services and Google's servers.
 * getToken completes with this install's token: made at random once, then kept in the app's
 * private storage.
 */
public final class FirebaseMessaging {
  private final Context context;

  private FirebaseMessaging(Context context) {
    this.context = context;
  }

  public static FirebaseMessaging getInstance() {
    return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
  }

  public Task<String> getToken() {
    SharedPreferences preferences =
      context.getSharedPreferences("firebase-messaging", Context.MODE_PRIVATE);
    synchronized (FirebaseMessaging.class) {
      String token = preferences.getString("token", null);
      if (token == null) {
        // The token is a local random UUID in an already completed task, unlike Firebase, which
        // fetches it from FCM servers.
        token = UUID.randomUUID().toString();
        preferences.edit().putString("token", token).commit();
      }
      return Tasks.forResult(token);
    }
  }
}
