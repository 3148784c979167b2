/*
 * Robolectric tests of an accepted call: the call screen's buttons, the ongoing-call notification,
 * the page bridge's control of the call, and what the screen releases when Android destroys it.
 * Before each test, device() grants permissions and registers two cameras and two audio outputs.
 * Each test then goes through acceptedCall, which signs a member in, has the peer create a call on
 * the site, opens it accepted through the bridge, and builds the CallActivity from the intent
 * MainActivity started. Robolectric only queues startService intents, so runStarts plays the
 * queued CallForegroundService starts onto one service. State is checked through the "active_call"
 * preferences, the audio manager's communication device, the on-screen texts and the stopped
 * services.
 */
package com.calbelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

/** The in-call controls, and the active call's notification and the page's control of it. */
@RunWith(RobolectricTestRunner.class)
public class CallControlsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The call state kept in the "active_call" preferences. The tests read "speaker" and "call_id"
     * from it and expect it to be empty once a call has ended.
     */
    private final SharedPreferences activeCall = context.getSharedPreferences("active_call", Context.MODE_PRIVATE);
    private final AudioManager audio = context.getSystemService(AudioManager.class);
    /**
     * Set by acceptedCall. Holding the controllers lets a test send MainActivity new intents or
     * destroy the call screen through its lifecycle.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<CallActivity> callScreen;

    /**
     * Grants microphone, camera, Bluetooth-connect and notification permissions before each test.
     */
    @Before public void device() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        // Camera "0" faces back and "1" faces front. One switch-camera tap is expected to land on
        // the back camera.
        for (String camera : new String[]{"0", "1"}) {
            CameraCharacteristics facing = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(facing).set(CameraCharacteristics.LENS_FACING, camera.equals("1") ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
            shadowOf(context.getSystemService(CameraManager.class)).addCamera(camera, facing);
        }
        // Only the earpiece and the built-in speaker are present at first. A Bluetooth SCO device
        // is added later, in the middle of a test, just before its button is pressed.
        for (int type : new int[]{AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER})
            shadowOf(audio).addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), false);
    }

    /** An incoming call from the peer, accepted from the page: the screen, once the site has it active. */
    private CallActivity acceptedCall(int me, int peer, String type) throws Exception {
        Site.start();
        Site.signIn(me);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Site.finishPage(main.get(), Site.HOME + "/dashboard");
        // The peer, not the signed-in member, posts to /call/{me}, so the app is on the receiving
        // side, and the site answers with the new call's id.
        String id = Site.call(peer, "POST", "/call/" + me, "{\"type\":\"" + type + "\"}").getString("call_id");
        // The true after the false opens the call already accepted. IncomingCallTest contrasts
        // this with false, which leaves the screen waiting for Accept.
        Site.bridge(main.get()).openNativeCall(id, type, "Member " + peer, false, true, String.valueOf(peer));
        // Runs the work posted to the main looper so the CallActivity start is recorded before it
        // is read below.
        ShadowLooper.idleMainLooper();
        callScreen = Robolectric.buildActivity(CallActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        CallActivity screen = callScreen.get();
        // Blocks until the site reports the call active as the peer sees it, so each test starts
        // from a live call.
        Site.awaitCall(peer, id, "status", "active"::equals);
        // The screen's first status poll has the site's details of the peer.
        Site.awaitTicking(() -> !Site.texts(screen).contains("🌍 Caller country: Unavailable"));
        return screen;
    }

    /**
     * Drains the queue of started-service intents and throws away any that are not for
     * CallForegroundService, such as ringer starts. Returns the first matching intent, or null
     * once the queue is empty.
     */
    private Intent nextStartedCallService() {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (started.getComponent().getClassName().equals(CallForegroundService.class.getName())) return started;
        return null;
    }

    /** Android's part: the service runs each start it was given, in order. */
    private CallForegroundService runStarts(CallForegroundService service) {
        // With null, a fresh service is built and created. Passing an existing one keeps its
        // foreground notification, so later starts can be checked on it.
        if (service == null) service = Robolectric.buildService(CallForegroundService.class).create().get();
        for (Intent start; (start = nextStartedCallService()) != null; ) service.onStartCommand(start, 0, 1);
        return service;
    }

    @After public void quiet() throws Exception { Site.quiet(); }

    @Test public void inCallControls() throws Exception {
        CallActivity screen = acceptedCall(1, 2, "video");
        Site.awaitTicking(() -> Site.texts(screen).contains("Call accepted · connecting media…"));
        // Empties the started-service queue so the check below sees only the start caused by the
        // speaker tap.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }

        Site.control(screen, "Speaker OFF").performClick();
        assertTrue(activeCall.getBoolean("speaker", false));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        assertTrue(Site.texts(screen).contains("🔊\nSpeaker ON"));
        // The tap must start the call service again; a null intent here fails the test with an
        // exception. That start carries no call_id.
        assertEquals(false, nextStartedCallService().hasExtra("call_id"));

        Site.control(screen, "Mute").performClick();
        assertTrue(Site.texts(screen).contains("🔇\nMuted"));
        Site.control(screen, "Video").performClick();
        assertTrue(Site.texts(screen).contains("🚫\nVideo OFF"));
        Site.control(screen, "Switch camera").performClick();
        // The camera label only changes after the main looper has run.
        ShadowLooper.idleMainLooper();
        assertTrue(Site.texts(screen).contains("📷\nBack camera"));

        shadowOf(audio).addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), false);
        Site.control(screen, "Bluetooth").performClick();
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio.getCommunicationDevice().getType());

        Site.control(screen, "Minimize").performClick();
        // Minimize passes if the screen is in picture-in-picture or if it started MainActivity
        // instead.
        assertTrue(screen.isInPictureInPictureMode() || MainActivity.class.getName().equals(shadowOf(screen).getNextStartedActivity().getComponent().getClassName()));
        // Back moves the task behind others but does not finish the screen, so the call goes on.
        screen.onBackPressed();
        assertTrue(shadowOf(screen).isTaskMovedToBack());
        assertTrue(!screen.isFinishing());
        Site.control(screen, "End call").performClick();
        // Ending is asynchronous, so the test waits for isFinishing rather than asserting it at
        // once.
        Site.await(screen::isFinishing);
    }

    @Test public void ongoingNotificationAndThePageControlTheActiveCall() throws Exception {
        acceptedCall(3, 4, "audio");
        // Plays the starts queued by accepting the call onto a new service. This posts the ongoing
        // notification read below.
        CallForegroundService service = runStarts(null);
        String id = activeCall.getString("call_id", "");
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Loudspeaker", ongoing.actions[0].title.toString());
        // The page's getActiveNativeCallId must agree with the call_id stored in preferences.
        assertEquals(id, Site.bridge(main.get()).getActiveNativeCallId());

        // Firing the notification's first action turns the speaker on. The notification shows this
        // only after the new start is played at 229, with the label "Turn speaker off".
        ongoing.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(activeCall.getBoolean("speaker", false));
        runStarts(service);
        assertEquals("Turn speaker off", shadowOf(service).getLastForegroundNotification().actions[0].title.toString());

        // The second action's saved intent, delivered to MainActivity as a new intent, opens the
        // conversation with the peer, member 4.
        Intent chat = shadowOf(ongoing.actions[1].actionIntent).getSavedIntent();
        main.newIntent(chat);
        assertEquals(Site.HOME + "/message/4", Site.loaded(main.get()));

        // The page ends the call. Afterwards the site has it ended, the preferences are empty and
        // the call service has been stopped.
        Site.bridge(main.get()).controlActiveCall("end");
        ShadowLooper.idleMainLooper();
        Site.awaitCall(4, id, "status", "ended"::equals);
        Site.await(() -> activeCall.getAll().isEmpty());
        assertTrue(Site.stoppedServices().contains(CallForegroundService.class.getName()));

        // Android destroys the service before the peer's photo has come: the notification stays gone.
        service.onStartCommand(new Intent(context, CallForegroundService.class).putExtra("call_id", id).putExtra("peer_photo", "/photos/4.png"), 0, 2);
        // The service is destroyed right after a start that carries a peer photo path. The checked
        // notification id must then have nothing posted under it.
        service.onDestroy();
        Site.quiet();
        assertNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(2026));
    }

    /**
     * Destroying the call screen after media starts connecting must close the connection and
     * unregister the screen's SPEAKER_CHANGED receiver.
     */
    @Test public void aScreenThatAndroidDestroysMidCallLetsGoOfItsMedia() throws Exception {
        CallActivity screen = acceptedCall(5, 6, "audio");
        Site.awaitTicking(() -> Site.texts(screen).contains("Call accepted · connecting media…"));
        callScreen.destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(Site.texts(screen).contains("Call connection closed"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.calbelor.app.SPEAKER_CHANGED")));
        // The peer ends the call on the site, because the destroyed screen's call is otherwise
        // left open there.
        Site.call(6, "POST", "/call/" + screen.getIntent().getStringExtra("call_id") + "/end", "{}");
    }
}
