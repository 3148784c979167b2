/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Android Service whose
 * onNewToken and onMessageReceived the app overrides. Pushes are handed to onMessageReceived by a
 * test or the start, in the push service's place.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override public IBinder onBind(Intent intent) { return null; }
}
