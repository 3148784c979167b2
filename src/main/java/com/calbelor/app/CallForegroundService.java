/*
 * Shows and keeps up to date one ongoing foreground notification, id 2026, for the current call. A
 * start whose intent carries call_id takes all call details from the extras and saves them to the
 * "active_call" preferences. A start without call_id, such as one from refresh or a sticky
 * restart, rebuilds the notification from those saved values. Each start rebuilds the intents
 * behind the tap, Loudspeaker, Chat and End call controls and promotes the service to the
 * foreground. It may then load the peer's avatar on a worker thread and repost the same
 * notification with it as the large icon.
 */
package com.calbelor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps one persistent notification alive for the full lifetime of an active call.
 */
public class CallForegroundService extends Service {

    /**
     * Channel id used by every notification this service posts; the channel is created in
     * onCreate.
     */
    private static final String CHANNEL = "mmg_active_call_v3";

    /** Set under the service's lock at destroy, so a late avatar cannot post the notification again. */
    private boolean destroyed;

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from API 26, so older versions rely on the builder's low priority
        // instead.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL,
                    "Active CALBELOR call",
                    NotificationManager.IMPORTANCE_LOW
            );
            ch.setDescription("Persistent notification while a voice or video call is ongoing");
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
    }

    /**
     * Starts the service without call extras, so onStartCommand falls back to the saved
     * preferences and redraws the notification, for example with the new speaker label. On API 26+
     * a service started this way must call startForeground soon after, and onStartCommand does so
     * on every start.
     */
    public static void refresh(Context ctx) {
        Intent i = new Intent(ctx, CallForegroundService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sp = getSharedPreferences("active_call", MODE_PRIVATE);
        // Only call_id decides the source: an intent with call_id but no label still reads every
        // field from the extras, so missing ones become null or false rather than the saved
        // values; a null intent reads the saved values.
        boolean hasExtras = intent != null && intent.hasExtra("call_id");

        String label = hasExtras ? intent.getStringExtra("label") : sp.getString("label", "CALBELOR call");
        String callId = hasExtras ? intent.getStringExtra("call_id") : sp.getString("call_id", null);
        String callType = hasExtras ? intent.getStringExtra("call_type") : sp.getString("call_type", "audio");
        String peerName = hasExtras ? intent.getStringExtra("peer_name") : sp.getString("peer_name", label);
        String peerId = hasExtras ? intent.getStringExtra("peer_id") : sp.getString("peer_id", "");
        String peerPhoto = hasExtras ? intent.getStringExtra("peer_photo") : sp.getString("peer_photo", "");
        boolean isCaller = hasExtras ? intent.getBooleanExtra("is_caller", false) : sp.getBoolean("is_caller", false);
        boolean speaker = hasExtras ? intent.getBooleanExtra("speaker", false) : sp.getBoolean("speaker", false);

        // Saves only fresh extras, so later refreshes and sticky restarts rebuild the same
        // notification.
        if (hasExtras) {
            sp.edit()
                    .putString("label", label)
                    .putString("call_id", callId)
                    .putString("call_type", callType)
                    .putString("peer_name", peerName)
                    .putString("peer_id", peerId)
                    .putString("peer_photo", peerPhoto)
                    .putBoolean("is_caller", isCaller)
                    .putBoolean("speaker", speaker)
                    .apply();
        }

        // Tapping the notification reopens the call screen, flagged to resume the call; SINGLE_TOP
        // with CLEAR_TOP reuses an existing instance instead of stacking a new one.
        Intent open = new Intent(this, CallActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("call_id", callId);
        open.putExtra("call_type", callType);
        open.putExtra("peer_name", peerName);
        open.putExtra("peer_id", peerId);
        open.putExtra("peer_photo", peerPhoto);
        open.putExtra("is_caller", isCaller);
        open.putExtra("resume_active_call", true);
        // Each PendingIntent here has its own request code, 2027 to 2030, so they don't replace
        // one another, and FLAG_UPDATE_CURRENT puts the newest extras into an existing one on
        // every rebuild.
        PendingIntent pi = PendingIntent.getActivity(
                this,
                2027,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Intent chatOpen = new Intent(this, MainActivity.class);
        chatOpen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Without a peer id the Chat action opens the main screen with no notification_url.
        if (peerId != null && !peerId.isEmpty())
            chatOpen.putExtra("notification_url", "https://www.heartline.example/message/" + peerId);
        PendingIntent chatPi = PendingIntent.getActivity(
                this, 2030, chatOpen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Speaker and end actions go to the action receiver with the call id; the receiver reads
        // and flips the speaker flag in the same preferences and then calls refresh.
        Intent speakerToggle = new Intent(this, CallNotificationActionReceiver.class)
                .setAction(CallNotificationActionReceiver.ACTION_TOGGLE_SPEAKER)
                .putExtra("call_id", callId);
        PendingIntent speakerPi = PendingIntent.getBroadcast(
                this, 2028, speakerToggle,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent end = new Intent(this, CallNotificationActionReceiver.class)
                .setAction(CallNotificationActionReceiver.ACTION_END_CALL)
                .putExtra("call_id", callId);
        PendingIntent endPi = PendingIntent.getBroadcast(
                this, 2029, end,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Kept final so the avatar thread can add the large icon to this same builder and rebuild,
        // keeping the title, text and actions.
        final NotificationCompat.Builder nb = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_mmg)
                .setColor(0xFFB21F45)
                .setContentTitle("CALBELOR call in progress")
                .setContentText(("video".equals(callType) ? "📹 " : "📞 ") + label)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(android.R.drawable.ic_lock_silent_mode_off, speaker ? "Turn speaker off" : "Loudspeaker", speakerPi)
                .addAction(android.R.drawable.ic_menu_send, "Chat", chatPi)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "End call", endPi);

        Notification n = nb.build();
        // Ongoing and no-clear flags keep the notification from being swiped away or removed by
        // clear-all.
        n.flags |= (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
        // From API 29 the foreground type is declared: microphone for every call, plus camera when
        // the type is "video".
        if (Build.VERSION.SDK_INT >= 29) {
            int types = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if ("video".equals(callType)) {
                types |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
            startForeground(2026, n, types);
        } else {
            startForeground(2026, n);
        }

        // The avatar is fetched only after startForeground has run; a null bitmap leaves the
        // notification without a large icon.
        if (peerPhoto != null && !peerPhoto.isEmpty()) {
            new Thread(() -> {
                Bitmap b = AvatarImage.fetch(peerPhoto);
                if (b != null) {
                    nb.setLargeIcon(b);
                    Notification updated = nb.build();
                    updated.flags |= (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Checked under the same lock onDestroy uses, so a fetch that finishes after
                    // destroy cannot repost the notification that was just cancelled.
                    synchronized (CallForegroundService.this) {
                        if (nm != null && !destroyed) nm.notify(2026, updated);
                    }
                }
            }).start();
        }

        // START_STICKY lets the system restart the service after it is killed; that restart brings
        // a null intent, which the saved preferences cover.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Do not stop the foreground service when the task is swiped.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The flag is set before the cancel, so an avatar thread that takes the lock afterwards
        // sees it and skips notify.
        synchronized (this) {
            destroyed = true;
        }
        // Any error from the cancel is ignored so super.onDestroy still runs.
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.cancel(2026);
        } catch (Exception ignored) { }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
