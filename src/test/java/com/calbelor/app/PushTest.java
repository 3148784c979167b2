/*
 * Feeds pushes to MatchmakerFirebaseMessagingService the way Firebase would, by calling
 * onMessageReceived and onNewToken on a Robolectric-built service. Meanwhile member 8 is signed in
 * to the running site and the test plays member 6 through Site.call. Assertions read the posted
 * notifications, found by title, and the site's own unread lists, so a test passes only when the
 * service's requests reached the site. Background work such as fetching the sender's photo or
 * posting a reply is waited for with Site.await or Site.settle. PendingIntents are fired and
 * unpacked through their shadows.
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
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/** Pushes handed to the push service as the push service would, the site answering. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private MainActivity main;

    @Before public void signedIn() throws Exception {
        // Granted before the activity starts, so the service may post notifications and no
        // permission prompt competes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Earlier tests' messages are read elsewhere, so that the catch-up on page load brings only this test's.
        Site.start();
        Site.call(8, "POST", "/chat/read", "{\"peer_id\":6}");
        // Signed in as member 8 and settled, so the launch's own catch-up is finished before a
        // test pushes anything.
        main = Site.signedIn(8);
        Site.settle();
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key. The data map is delivered synchronously on the test thread.
     */
    private static void push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        Robolectric.setupService(MatchmakerFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data, null, null));
    }

    /**
     * Unread messages addressed to the given member, read as that member.
     */
    private JSONArray unreadOf(int member) throws Exception { return Site.call(member, "GET", "/chat/unread", null).getJSONArray("messages"); }

    /**
     * Sends the body from one member to another through the site and returns the site's message
     * id, so pushes can name a real message; JSONObject.quote escapes the body.
     */
    private String message(int from, int to, String body) throws Exception {
        return Site.call(from, "POST", "/chat/" + to, "{\"body\":" + org.json.JSONObject.quote(body) + "}").getString("message_id");
    }

    private void chatPush(String id, String body) {
        // Sender, name, photo path and conversation URL never change, so titled("Farid Nouri")
        // always finds the chat notification.
        push("type", "chat_message", "message_id", id, "sender_id", "6", "sender_name", "Farid Nouri", "body", body, "sender_photo", "/photos/6.png", "url", "/message/6");
    }

    /** The sender's photo has reached the notification. */
    private void avatarShown() throws InterruptedException {
        // Polls until the chat notification has been reposted with a large icon.
        Site.await(() -> Site.titled("Farid Nouri") != null && Site.titled("Farid Nouri").getLargeIcon() != null);
    }

    @After public void quiet() throws Exception { Site.quiet(); }

    @Test public void chatMessageIsAcknowledgedShownOnceWithItsAvatarAndOpensTheConversation() throws Exception {
        // The same id is sent to the site and carried by the push, which lets the site record
        // delivery.
        String id = message(6, 8, "**Hi** _there_ ~gone~");
        chatPush(id, "**Hi** _there_ ~gone~");
        // delivered turns true on the site only once the service acknowledges the message, so this
        // waits for the acknowledgment.
        Site.await(() -> { try { return unreadOf(8).getJSONObject(0).getBoolean("delivered"); } catch (Exception e) { return false; } });
        Notification chat = Site.titled("Farid Nouri");
        CharSequence text = chat.extras.getCharSequence(Notification.EXTRA_TEXT);
        // Markers are removed and replaced by spans: Hi at 0 to 2 bold, there at 3 to 8 italic,
        // gone at 9 to 13 struck through.
        assertEquals("Hi there gone", text.toString());
        Spanned spans = (Spanned) text;
        assertEquals(android.graphics.Typeface.BOLD, spans.getSpans(0, 2, StyleSpan.class)[0].getStyle());
        assertEquals(android.graphics.Typeface.ITALIC, spans.getSpans(3, 8, StyleSpan.class)[0].getStyle());
        assertEquals(1, spans.getSpans(9, 13, StrikethroughSpan.class).length);
        avatarShown();
        // The repost with the photo carries FLAG_ONLY_ALERT_ONCE, so the update does not sound
        // again.
        assertTrue((Site.titled("Farid Nouri").flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);

        // Swiped away, then the same message comes again from the unread catch-up: not shown twice.
        notifications.cancelAll();
        chatPush(id, "**Hi** _there_ ~gone~");
        // A finished page sets off the unread catch-up, which finds the same id already shown and
        // posts nothing.
        Site.finishPage(main, Site.HOME + "/dashboard");
        Site.settle();
        assertNull(Site.titled("Farid Nouri"));

        // chat is the notification captured before the swipe, so its PendingIntent is still
        // readable.
        Intent open = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals(Site.HOME + "/message/6?focus_message=" + id, open.getStringExtra("notification_url"));
        // An activity launched with that intent loads the carried URL.
        assertEquals(open.getStringExtra("notification_url"), Site.loaded(Robolectric.buildActivity(MainActivity.class, open).setup().get()));
    }

    private void reply(Notification chat, String text) throws Exception {
        // actions[0] carries the RemoteInput; the fill-in intent gets the text under its result
        // key, as the system does when the user replies.
        Notification.Action action = chat.actions[0];
        Intent fillIn = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(action.getRemoteInputs()[0].getResultKey(), text);
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, results);
        action.actionIntent.send(context, 0, fillIn);
        ShadowLooper.idleMainLooper();
    }

    @Test public void inlineReplyAndMarkAsReadReachTheSiteAndClearTheNotification() throws Exception {
        chatPush(message(6, 8, "Dinner?"), "Dinner?");
        avatarShown();
        // A blank reply is not sent and leaves the notification in place.
        reply(Site.titled("Farid Nouri"), "   ");
        Site.settle();
        assertNotNull(Site.titled("Farid Nouri"));
        reply(Site.titled("Farid Nouri"), "Yes, at eight");
        // A real reply clears the notification once posted and shows up as the last entry in
        // member 6's unread list.
        Site.await(() -> Site.titled("Farid Nouri") == null);
        JSONArray toPeer = unreadOf(6);
        assertEquals("Yes, at eight", toPeer.getJSONObject(toPeer.length() - 1).getString("body"));

        chatPush(message(6, 8, "Still on?"), "Still on?");
        avatarShown();
        // actions[1] marks the conversation read on the site and removes the notification.
        Site.titled("Farid Nouri").actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        Site.await(() -> Site.titled("Farid Nouri") == null);
        assertEquals(0, unreadOf(8).length());

        // Messages without an id: once the conversation is read, the next one is shown again.
        push("type", "chat_message", "sender_id", "6", "sender_name", "Farid Nouri", "body", "Hello?");
        Site.titled("Farid Nouri").actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        Site.await(() -> Site.titled("Farid Nouri") == null);
        push("type", "chat_message", "sender_id", "6", "sender_name", "Farid Nouri", "body", "Anyone there?");
        assertNotNull(Site.titled("Farid Nouri"));
    }

    @Test public void deletedMessageAndOpenedConversationClearTheirNotifications() throws Exception {
        // A message that the site has since deleted.
        String id = "9000001";
        chatPush(id, "Oops");
        avatarShown();
        // message_deleted with the same id removes the chat notification.
        push("type", "message_deleted", "message_id", id);
        assertNull(Site.titled("Farid Nouri"));

        // The conversation opens before the sender's photo has come, which brings nothing back.
        chatPush(message(6, 8, "Look at this"), "Look at this");
        // Opening that conversation's page clears its notification at once.
        Site.finishPage(main, Site.HOME + "/message/6");
        assertNull(Site.titled("Farid Nouri"));
        Site.quiet();
        assertNull(Site.titled("Farid Nouri"));
    }

    @Test public void typingMissedCallApprovalReactionsAndMessages() throws Exception {
        // typing_start posts on a channel that must exist, and typing_stop for the same peer
        // removes the notification.
        push("type", "typing_start", "peer_id", "6", "title", "Farid is typing", "body", "Farid is typing a message to you.");
        Notification typing = Site.titled("Farid is typing");
        assertNotNull(notifications.getNotificationChannel(typing.getChannelId()));
        push("type", "typing_stop", "peer_id", "6");
        assertNull(Site.titled("Farid is typing"));

        push("type", "missed_call", "call_id", "77", "peer_id", "6", "title", "Missed call from Farid", "body", "Farid tried to call you.");
        Notification missed = Site.titled("Missed call from Farid");
        assertNotNull(notifications.getNotificationChannel(missed.getChannelId()));
        assertEquals("Call back", missed.actions[0].title.toString());
        // The call-back action opens the chats list.
        assertEquals(Site.HOME + "/chats", shadowOf(missed.actions[0].actionIntent).getSavedIntent().getStringExtra("notification_url"));

        push("type", "admin_approval_request", "member_id", "12", "title", "Approve Lena");
        // The approval notification links to the pending-members view.
        assertEquals(Site.HOME + "/admin/members?view=pending", shadowOf(Site.titled("Approve Lena").contentIntent).getSavedIntent().getStringExtra("notification_url"));

        push("type", "chat_reaction", "conversation_id", "6", "message_id", "r1", "title", "Farid reacted", "body", "❤️");
        push("type", "note", "conversation_id", "6", "message_id", "m2", "title", "Farid wrote", "body", "plain");
        // The reaction and the plain note share conversation_id 6 and land in the same group
        // despite their different types.
        assertEquals("calbelor_chat_6", Site.titled("Farid reacted").getGroup());
        assertEquals("calbelor_chat_6", Site.titled("Farid wrote").getGroup());
    }

    @Test public void newTokenIsRegisteredForTheSession() throws Exception {
        Robolectric.setupService(MatchmakerFirebaseMessagingService.class).onNewToken("fcm-renewed-token");
        // The service stores the token under fcm_token in the mmg preferences, which the test
        // polls.
        Site.await(() -> "fcm-renewed-token".equals(context.getSharedPreferences("mmg", Context.MODE_PRIVATE).getString("fcm_token", "")));
    }

    @Test public void whichPayloadsRing() {
        // The ringing rows spell a call in different keys and forms and must each start the
        // ringer; the quiet rows name calls that were cancelled, declined, missed or stopped
        // ringing and must start nothing.
        String[][] ringing = {{"event", "Incoming-Call"}, {"action", "ringing"}, {"incoming_call", "true"}, {"notification_type", "call end"}, {"type", "call"}};
        String[][] quiet = {{"type", "video_call_cancelled"}, {"event", "call_declined"}, {"notification_type", "missed-call"}, {"action", "ringing_stopped"}};
        for (String[] pair : ringing) {
            push(pair[0], pair[1], "call_id", "r-" + pair[1], "caller_name", "Caller");
            // getNextStartedService consumes the queue, so each row checks only what its own push
            // started.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // The payload value doubles as the assertion message, so a failure names the row.
            assertEquals(pair[1], IncomingCallRingerService.class.getName(), started == null ? null : started.getComponent().getClassName());
        }
        for (String[] pair : quiet) {
            push(pair[0], pair[1], "call_id", "q-" + pair[0]);
            assertNull(pair[0], shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        }
    }

    @Test public void notificationIdsFollowThePayload() throws Exception {
        push("type", "note", "message_id", "m9", "call_id", "c9", "title", "First");
        // message_id wins over call_id, and & 0x7fffffff clears the sign bit so the id is never
        // negative.
        assertNotNull(shadowOf(notifications).getNotification("m9".hashCode() & 0x7fffffff));
        push("type", "note", "member_id", "40", "chat_id", "41", "title", "Second");
        // member_id wins over chat_id: "40".hashCode() is 1660, so the id is 1660.
        assertNotNull(shadowOf(notifications).getNotification("40".hashCode() & 0x7fffffff));
        push("type", "typing_start", "sender_id", "6", "title", "Typing");
        // Typing ids have their own range: "6".hashCode() is 54, giving 730000 + 54 = 730054.
        assertNotNull(shadowOf(notifications).getNotification(730000 + ("6".hashCode() & 0x0FFFFFFF)));
        push("type", "note", "title", "Third");
        // Neither note has an id; the pause keeps the two pushes apart in time, and both must stay
        // shown.
        Thread.sleep(5);
        push("type", "note", "title", "Fourth");
        assertNotNull(Site.titled("Third"));
        assertNotNull(Site.titled("Fourth"));
    }

    @Test public void markersBecomeSpans() {
        // __u__ underlines and **...** bolds, while the underscores inside the bold stay as text
        // and the spaced single asterisks are left alone.
        push("type", "note", "message_id", "s1", "title", "Spans", "body", "__u__ **_a_** a * b *");
        Spanned text = (Spanned) Site.titled("Spans").extras.getCharSequence(Notification.EXTRA_TEXT);
        assertEquals("u _a_ a * b *", text.toString());
        assertEquals(1, text.getSpans(0, 1, UnderlineSpan.class).length);
        // _a_ spans 2 to 5 and is bold; a single StyleSpan in the whole text shows nothing became
        // italic.
        assertEquals(android.graphics.Typeface.BOLD, text.getSpans(2, 5, StyleSpan.class)[0].getStyle());
        assertEquals(1, text.getSpans(0, text.length(), StyleSpan.class).length);
    }

    @Test public void onlyTheSitesHttpsLinksAreCarried() {
        // The first list holds Site.HOME, the bare domain and a subdomain over https. The second
        // holds a plain-http URL, a lookalike prefix, a lookalike suffix and a javascript link.
        String[] safe = {Site.HOME + "/a", "https://heartline.example/b", "https://m.heartline.example/c"};
        String[] unsafe = {"http://www.heartline.example/a", "https://xheartline.example/b", "https://heartline.example.evil.net/c", "javascript:alert(1)"};
        int n = 0;
        for (String url : safe) {
            push("type", "note", "message_id", "u" + n, "title", "Link " + n, "url", url);
            assertEquals(url, shadowOf(Site.titled("Link " + n++).contentIntent).getSavedIntent().getStringExtra("notification_url"));
        }
        for (String url : unsafe) {
            push("type", "note", "message_id", "u" + n, "title", "Link " + n, "url", url);
            // A rejected URL still yields a notification, only without notification_url in its
            // intent; n++ moves to the next title after the lookup.
            assertFalse(url, shadowOf(Site.titled("Link " + n++).contentIntent).getSavedIntent().hasExtra("notification_url"));
        }
    }
}
