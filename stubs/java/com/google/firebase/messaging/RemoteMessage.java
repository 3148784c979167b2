/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a push's data map and its optional
 * notification title and body.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * Public in this stub only; the real RemoteMessage is built from a Bundle or through
     * RemoteMessage.Builder.
     */
    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = Collections.unmodifiableMap(data);
        this.notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() { return data; }
    public Notification getNotification() { return notification; }

    public static final class Notification {
        private final String title, body;
        Notification(String title, String body) { this.title = title; this.body = body; }
        public String getTitle() { return title; }
        public String getBody() { return body; }
    }
}
