/*
 * Robolectric tests of outgoing calls started by the page's startNativeCall. The callee's side is
 * played by HTTP calls to the site: ringing, accept, reading the offer and posting an answer. Each
 * step is checked against the screen's status text. A full call runs through each status to the
 * running timer and the end, after which the site, the preferences and the call service must all
 * agree. A busy callee and an unknown member show their own texts.
 */
package com.calbelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** An outgoing call from the page's startNativeCall, the callee's device played through the site. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences activeCall = context.getSharedPreferences("active_call", Context.MODE_PRIVATE);

    @Before public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /**
     * Signs the caller in, asks the page bridge for an audio call, and builds CallActivity from
     * the intent that MainActivity starts.
     */
    private CallActivity call(int from, String peer) throws Exception {
        MainActivity main = Site.signedIn(from);
        Site.bridge(main).startNativeCall(peer, "audio", "Member " + peer);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(CallActivity.class, started).setup().get();
    }

    @After public void quiet() throws Exception { Site.quiet(); }

    @Test public void callRingsConnectsCountsAndEnds() throws Exception {
        CallActivity screen = call(9, "10");
        // The call id reaches the preferences asynchronously, so the test waits for it before
        // using it on the site.
        Site.await(() -> !activeCall.getString("call_id", "").isEmpty());
        String id = activeCall.getString("call_id", "");
        Site.awaitTicking(() -> Site.texts(screen).contains("Calling…"));

        Site.call(10, "POST", "/call/" + id + "/ringing", "{}");
        Site.awaitTicking(() -> Site.texts(screen).contains("Ringing…"));

        // After the callee accepts, the screen waits for media. The callee's first signal is the
        // offer, whose SDP has an audio section.
        Site.call(10, "POST", "/call/" + id + "/accept", "{}");
        Site.awaitTicking(() -> Site.texts(screen).contains("Calling · waiting for member…"));
        JSONObject offer = Site.call(10, "GET", "/call/" + id + "/signals?after=0", null).getJSONArray("signals").getJSONObject(0);
        assertEquals("offer", offer.getString("type"));
        assertTrue(offer.getJSONObject("payload").getString("sdp").contains("m=audio"));
        // A minimal audio answer SDP is enough for the screen to report the call connected and for
        // the site to record connected_at.
        Site.call(10, "POST", "/call/" + id + "/signals", "{\"type\":\"answer\",\"payload\":{\"type\":\"answer\",\"sdp\":\"v=0\\r\\nm=audio 9 UDP/TLS/RTP/SAVPF 111\\r\\n\"}}");
        Site.awaitTicking(() -> Site.texts(screen).contains("Call connected"));
        Site.awaitCall(10, id, "connected_at", connectedAt -> !connectedAt.isEmpty());
        // Reading signals after the offer's id, the next signal the caller sent is an ICE
        // candidate.
        assertEquals("ice", Site.call(10, "GET", "/call/" + id + "/signals?after=" + offer.getLong("id"), null).getJSONArray("signals").getJSONObject(0).getString("type"));
        // The call timer has moved past zero.
        Site.awaitTicking(() -> !Site.texts(screen).contains("00:00:00"));

        Site.control(screen, "End call").performClick();
        Site.await(screen::isFinishing);
        assertEquals("ended", Site.call(10, "GET", "/call/" + id, null).getString("status"));
        assertTrue(activeCall.getAll().isEmpty());
        // After End call, the site reports ended, the preferences are empty and the call service
        // has been stopped.
        assertTrue(Site.stoppedServices().contains(CallForegroundService.class.getName()));
    }

    @Test public void busyMemberGetsTheBusyDialogAndOtherErrorsTheirText() throws Exception {
        // Member 11 rings 12 first, so 12 is busy when member 9 calls. The screen shows a busy
        // dialog and a busy text.
        String other = Site.call(11, "POST", "/call/12", "{\"type\":\"audio\"}").getString("call_id");
        CallActivity screen = call(9, "12");
        Site.dialog("Member is busy on another call");
        assertTrue(Site.texts(screen).contains("Member is busy on another call."));
        // Ends the other call so member 12 is free again.
        Site.call(11, "POST", "/call/" + other + "/end", "{}");

        // For peer "404" the screen shows the connection-trouble text and stays open instead of
        // finishing.
        CallActivity unknown = call(9, "404");
        Site.await(() -> Site.texts(unknown).contains("Trying to connect... Check your internet connection and try again."));
        assertFalse(unknown.isFinishing());
    }
}
