/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. The real SDK gets its token from
 * Google's servers, which no machine here reaches: this one makes the install's token once, at
 * random, and keeps it for the life of the process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = "fcm-" + UUID.randomUUID();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() { return new Task<>(token, null); }
}
