/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, which no registry here serves. A message
 * is read from the extras of the intent that starts a FirebaseMessagingService: "from" is the
 * sender, "notification.title" and "notification.body" the notification, and every other string
 * extra is a data pair.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    static final String EXTRA_FROM = "from";
    static final String EXTRA_TITLE = "notification.title";
    static final String EXTRA_BODY = "notification.body";

    private final String from;
    private final Notification notification;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        from = extras.getString(EXTRA_FROM);
        String title = extras.getString(EXTRA_TITLE);
        String body = extras.getString(EXTRA_BODY);
        notification = title == null && body == null ? null : new Notification(title, body);
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals(EXTRA_FROM) && !key.equals(EXTRA_TITLE) && !key.equals(EXTRA_BODY)) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return from;
    }

    /** Null when the message carries no notification. */
    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
