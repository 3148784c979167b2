/*
 * Handles the actions sent from call notifications. Speaker toggle flips the saved flag in
 * "active_call", routes call audio to the built-in speaker or earpiece, broadcasts SPEAKER_CHANGED
 * inside the app, and calls refresh so the notification label matches. Decline and end dismiss the
 * given notification and stop the ringer, then POST to the call's reject or end endpoint with the
 * cookies kept in the "mmg" preferences. Only a successful response cancels the call
 * notifications, stops the foreground service and clears the saved call state.
 */
package com.calbelor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Handles decline from the tray, and speaker toggle and end actions from the persistent active-call notification.
 */
public class CallNotificationActionReceiver extends BroadcastReceiver {
    public static final String ACTION_DECLINE = "com.calbelor.app.DECLINE_INCOMING_CALL";
    public static final String ACTION_END_CALL = "com.calbelor.app.END_ACTIVE_CALL";
    public static final String ACTION_TOGGLE_SPEAKER = "com.calbelor.app.TOGGLE_ACTIVE_CALL_SPEAKER";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        final String callId = intent.getStringExtra("call_id");

        if (ACTION_TOGGLE_SPEAKER.equals(action)) {
            SharedPreferences prefs = context.getSharedPreferences("active_call", Context.MODE_PRIVATE);
            // The new state is the inverse of the saved flag, which defaults to off, so the first
            // toggle turns the speaker on; it is saved before routing, so the refresh reads it
            // even if routing throws.
            boolean on = !prefs.getBoolean("speaker", false);
            prefs.edit().putBoolean("speaker", on).apply();
            try {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // On API 31+ the first built-in speaker found is used for on, while for off the
                // loop keeps the last earpiece it sees; if nothing matches, routing is left as is.
                // Older versions use setSpeakerphoneOn.
                if (Build.VERSION.SDK_INT >= 31) {
                    AudioDeviceInfo target = null;
                    for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                        if (on && d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            target = d;
                            break;
                        }
                        if (!on && d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) target = d;
                    }
                    if (target != null) am.setCommunicationDevice(target);
                } else am.setSpeakerphoneOn(on);
            } catch (Exception ignored) {}
            // setPackage limits this broadcast to this app's own receivers.
            Intent changed = new Intent("com.calbelor.app.SPEAKER_CHANGED");
            changed.setPackage(context.getPackageName());
            context.sendBroadcast(changed);
            CallForegroundService.refresh(context);
            return;
        }

        // Any action other than decline or end is ignored.
        if (!ACTION_DECLINE.equals(action) && !ACTION_END_CALL.equals(action)) return;

        // An id of 0 means no notification was named, so nothing is cancelled here.
        int notificationId = intent.getIntExtra("notification_id", 0);
        if (notificationId != 0) {
            NotificationManagerCompat.from(context).cancel(notificationId);
        }

        // The ringer stops before the call id check, so a decline without a call id still silences
        // it.
        IncomingCallRingerService.stop(context);
        if (callId == null || callId.trim().isEmpty()) return;

        final boolean endingCall = ACTION_END_CALL.equals(action);
        // goAsync keeps the receiver alive until the HTTP callback runs; both callbacks call
        // finish.
        final PendingResult pendingResult = goAsync();
        PersistentCookieJar cookieJar = new PersistentCookieJar(
                context.getSharedPreferences("mmg", Context.MODE_PRIVATE));
        OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .build();
        RequestBody body = RequestBody.create("{}", MediaType.parse("application/json; charset=utf-8"));
        // END_CALL posts to the call's end path, DECLINE to its reject path.
        String endpoint = "https://www.heartline.example/api/mobile/v1/call/" + callId + "/" + (endingCall ? "end" : "reject");
        Request request = new Request.Builder()
                .url(endpoint)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure nothing is cancelled, so the notification and saved call
                // state stay.
                pendingResult.finish();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is never read, and the status is still available after close.
                    response.close();
                    if (response.isSuccessful()) {
                        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
                        nm.cancel(2026);
                        // The second id is the call id's hash with the sign bit cleared, kept
                        // non-negative: a hash of -5 gives 2147483643.
                        nm.cancel(callId.hashCode() & 0x7FFFFFFF);
                        context.stopService(new Intent(context, CallForegroundService.class));
                        // Clearing the saved state means a later start without extras finds no
                        // call id.
                        context.getSharedPreferences("active_call", Context.MODE_PRIVATE).edit().clear().apply();
                    }
                } finally {
                    // finish runs even if a cancel or stopService throws, ending the async
                    // receive.
                    pendingResult.finish();
                }
            }
        });
    }
}
