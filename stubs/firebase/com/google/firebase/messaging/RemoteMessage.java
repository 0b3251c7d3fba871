package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for Firebase's push message: its id and its data payload.
 */
public final class RemoteMessage {
  private final String messageId;
  private final Map<String, String> data;

  /**
   * Firebase builds it from a Bundle or its Builder, not from this constructor.
   */
  public RemoteMessage(String messageId, Map<String, String> data) {
    this.messageId = messageId;
    this.data = Collections.unmodifiableMap(data);
  }

  public Map<String, String> getData() {
    return data;
  }

  public String getMessageId() {
    return messageId;
  }
}
