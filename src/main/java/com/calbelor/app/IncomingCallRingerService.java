package com.calbelor.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

/**
 * Rings for an incoming call: the default ringtone, looping, and a repeating vibration, from
 * start() until stop() or until the 60 s that the incoming-call notification lasts. The call
 * channel itself is silent, so this is the only ring.
 */
public class IncomingCallRingerService extends Service {
    private static final long RING_TIMEOUT_MS = 60000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::stopSelf;
    private Ringtone ringtone;
    private Vibrator vibrator;

    public static void start(Context context, String callerName, String callId, String callType) {
        Intent ring = new Intent(context, IncomingCallRingerService.class)
                .putExtra("caller_name", callerName).putExtra("call_id", callId).putExtra("call_type", callType);
        // A push may arrive while the app is in the background, where Android can refuse the
        // start; the notification then still shows the call.
        try { context.startService(ring); } catch (Exception e) { Log.w("MMG_RINGER", "Ringer could not start", e); }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, IncomingCallRingerService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A second call restarts the 60 s; the ring already playing goes on.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, RING_TIMEOUT_MS);
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) {
                if (Build.VERSION.SDK_INT >= 28) ringtone.setLooping(true);
                ringtone.play();
            }
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) vibrator.vibrate(new long[]{0, 1000, 1000}, 0);
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(timeout);
        if (ringtone != null) ringtone.stop();
        if (vibrator != null) vibrator.cancel();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
