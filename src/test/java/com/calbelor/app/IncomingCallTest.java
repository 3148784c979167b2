/*
 * Robolectric tests of incoming calls. The caller's side is played by HTTP calls through
 * Site.call, and members are numbered ids. One test opens a known call from the page, both already
 * accepted and waiting for Accept. The others feed an incoming_call push to
 * MatchmakerFirebaseMessagingService and check the ringer service, the notification and its Accept
 * and Decline paths, and how a call_ended push clears everything. Each push's notification is
 * found under the call id's hash with the sign bit masked off.
 */
package com.calbelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/** A known call opened from the page, and the incoming-call push; the caller's device played through the site. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    @Before public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * The caller posts to /call/{to} and the site returns the new call's id.
     */
    private static String ring(int from, int to) throws Exception {
        return Site.call(from, "POST", "/call/" + to, "{\"type\":\"audio\"}").getString("call_id");
    }

    private static String status(int member, String id) throws Exception {
        return Site.call(member, "GET", "/call/" + id, null).getString("status");
    }

    /**
     * Blocks until the member's view of the call has the wanted status.
     */
    private static void awaitStatus(int member, String id, String status) throws InterruptedException {
        Site.awaitCall(member, id, "status", status::equals);
    }

    /**
     * Delivers an incoming_call data push with a site-relative caller photo path. The notification
     * id masks the hash to be non-negative: a hash of -5 gives -5 & 0x7fffffff = 2147483643.
     */
    private Notification push(String id) {
        MatchmakerFirebaseMessagingService service = Robolectric.setupService(MatchmakerFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(Map.of("type", "incoming_call", "call_id", id, "call_type", "audio",
                "caller_name", "Ivo Lind", "caller_id", "9", "caller_photo", "/photos/9.png"), null, null));
        return shadowOf(notifications).getNotification(id.hashCode() & 0x7fffffff);
    }

    @After public void quiet() throws Exception { Site.quiet(); }

    @Test public void pageOpensAKnownCallAutoAcceptedOrWaitingForAccept() throws Exception {
        MainActivity main = Site.signedIn(12);
        String id = ring(11, 12);
        // Passing true opens the call already accepted. The site turns active without any tap, and
        // no ACCEPT control is shown.
        Site.bridge(main).openNativeCall(id, "audio", "Kai Moana", false, true, "11");
        ShadowLooper.idleMainLooper();
        CallActivity accepted = Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        awaitStatus(11, id, "active");
        assertFalse(Site.texts(accepted).contains("✅\nACCEPT"));
        // Ends the first call before ringing again, because OutgoingCallTest shows a member
        // already on a call is refused as busy.
        Site.call(11, "POST", "/call/" + id + "/end", "{}");

        String second = ring(11, 12);
        Site.bridge(main).openNativeCall(second, "audio", "Kai Moana", false, false, "11");
        ShadowLooper.idleMainLooper();
        CallActivity waiting = Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // After settling, the site still reports ringing, so a screen opened with false does not
        // accept on its own.
        Site.settle();
        assertEquals("ringing", status(11, second));
        Site.control(waiting, "ACCEPT").performClick();
        awaitStatus(11, second, "active");
        Site.call(11, "POST", "/call/" + second + "/end", "{}");
    }

    @Test public void pushRingsShowsTheCallAndAcceptOpensIt() throws Exception {
        Site.signedIn(10);
        String id = ring(9, 10);
        Notification shown = push(id);

        // The first service started by the push is the ringer. Robolectric records the start only,
        // so the test builds and runs the service from that intent.
        Intent ringer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(IncomingCallRingerService.class.getName(), ringer.getComponent().getClassName());
        ServiceController<IncomingCallRingerService> ringing = Robolectric.buildService(IncomingCallRingerService.class, ringer).create().startCommand(0, 1);
        assertTrue(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
        // Advancing the clock 60 s fires the ringer's timeout, which calls stopSelf.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(shadowOf(ringing.get()).isStoppedBySelf());

        // An audio call gets the voice-call title. Accept is the first action and Decline the
        // second.
        assertEquals("Incoming voice call", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Accept", shown.actions[0].title.toString());
        assertEquals("Decline", shown.actions[1].title.toString());
        assertNotNull(shown.fullScreenIntent);
        assertNotNull(shown.getLargeIcon());
        // The device reports to the site that it is ringing, which the caller sees as a non-empty
        // receiver_ringing_at.
        Site.awaitCall(9, id, "receiver_ringing_at", ringingAt -> !ringingAt.isEmpty());

        // Opening the Accept action's intent makes the call active, stops the ringer and removes
        // the notification.
        Robolectric.buildActivity(CallActivity.class, shadowOf(shown.actions[0].actionIntent).getSavedIntent()).setup();
        awaitStatus(9, id, "active");
        assertTrue(Site.stoppedServices().contains(IncomingCallRingerService.class.getName()));
        assertNull(shadowOf(notifications).getNotification(id.hashCode() & 0x7fffffff));
        Site.call(9, "POST", "/call/" + id + "/end", "{}");
    }

    @Test public void declineFromTheNotificationOrTheScreenRejects() throws Exception {
        Site.signedIn(10);
        String id = ring(9, 10);
        // Declining from the notification rejects the call, stops the ringer and removes the
        // notification.
        push(id).actions[1].actionIntent.send();
        awaitStatus(9, id, "rejected");
        assertTrue(Site.stoppedServices().contains(IncomingCallRingerService.class.getName()));
        assertNull(shadowOf(notifications).getNotification(id.hashCode() & 0x7fffffff));

        String second = ring(9, 10);
        // The second call is opened through the full-screen intent's call screen, and its DECLINE
        // control rejects the call and finishes the screen.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(push(second).fullScreenIntent).getSavedIntent()).setup().get();
        Site.control(screen, "DECLINE").performClick();
        awaitStatus(9, second, "rejected");
        Site.await(screen::isFinishing);
    }

    @Test public void callEndedPushClearsTheRingerTheNotificationAndTheActiveCall() throws Exception {
        Site.signedIn(10);
        String id = ring(9, 10);
        push(id);
        // Stores this call as the active one, so the call_ended push below matches it.
        context.getSharedPreferences("active_call", Context.MODE_PRIVATE).edit().putString("call_id", id).apply();
        Site.stoppedServices();
        Robolectric.setupService(MatchmakerFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(Map.of("type", "call_ended", "call_id", id), null, null));
        // One call_ended push must remove the notification, stop both the ringer and the call
        // service, and empty the active-call preferences.
        assertNull(shadowOf(notifications).getNotification(id.hashCode() & 0x7fffffff));
        assertTrue(Site.stoppedServices().containsAll(java.util.List.of(IncomingCallRingerService.class.getName(), CallForegroundService.class.getName())));
        assertTrue(context.getSharedPreferences("active_call", Context.MODE_PRIVATE).getAll().isEmpty());
        // Ends the call on the site as the caller, as the push alone did not.
        Site.call(9, "POST", "/call/" + id + "/end", "{}");
    }
}
