package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's messaging service: where Firebase would deliver a new token or a push
 * message, the caller calls onNewToken or onMessageReceived.
 */
public class FirebaseMessagingService extends Service {
  public void onNewToken(String token) {}

  public void onMessageReceived(RemoteMessage message) {}

  @Override
  public IBinder onBind(Intent intent) {
    // Binding gives null here, unlike Firebase's service, which returns a binder.
    return null;
  }
}
