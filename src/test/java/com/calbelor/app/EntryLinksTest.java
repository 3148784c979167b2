/*
 * Robolectric tests of how MainActivity maps launch and new intents to the page its WebView loads:
 * reset-password deep links, notification_url and conversation_id extras, and incoming-call
 * extras. launchedWith builds a fresh activity for each intent and reads the loaded URL back
 * through Site.loaded. Any link that is refused falls back to the HOME start page.
 */
package com.calbelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The links that launch the app or reach it as a new intent. */
@RunWith(RobolectricTestRunner.class)
public class EntryLinksTest {
    /**
     * The start page that is expected whenever a link is missing its token or points somewhere
     * refused.
     */
    private static final String HOME = "https://www.heartline.example/?mmgchat=1";

    private static String launchedWith(Intent intent) {
        return Site.loaded(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    @After public void quiet() throws Exception { Site.quiet(); }

    @Test public void resetPasswordDeepLink() {
        // The token becomes a single percent-encoded path segment: "a b/c" turns into "a%20b%2Fc",
        // so its slash cannot add a path level.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("calbelor://reset-password?token=a b/c"));
        assertEquals(Site.HOME + "/reset-password/a%20b%2Fc", launchedWith(link));
        assertEquals(HOME, launchedWith(new Intent(Intent.ACTION_VIEW, Uri.parse("calbelor://reset-password"))));
    }

    @Test public void notificationUrlsOnTheSiteAndConversations() {
        // Only https URLs on the site's host, with or without www, are opened. Another host, or
        // the same host over http, falls back to HOME.
        assertEquals(Site.HOME + "/message/6", launchedWith(new Intent().putExtra("notification_url", Site.HOME + "/message/6")));
        assertEquals("https://heartline.example/chats", launchedWith(new Intent().putExtra("notification_url", "https://heartline.example/chats")));
        assertEquals(HOME, launchedWith(new Intent().putExtra("notification_url", "https://phish.example/login")));
        assertEquals(HOME, launchedWith(new Intent().putExtra("notification_url", "http://www.heartline.example/chats")));
        // A conversation_id opens the chats list, not a page for that one conversation.
        assertEquals(Site.HOME + "/chats", launchedWith(new Intent().putExtra("conversation_id", "6")));
    }

    @Test public void incomingCallExtrasOpenTheCallScreen() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent incoming = new Intent().putExtra("calbelor_incoming_call", true).putExtra("call_id", "5077").putExtra("caller_name", "Ivo Lind");
        // Incoming-call extras sent to a running activity start CallActivity. The call type
        // defaults to audio and is_caller is false.
        main.newIntent(incoming);
        Intent call = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("5077", call.getStringExtra("call_id"));
        assertEquals("audio", call.getStringExtra("call_type"));
        assertEquals("Ivo Lind", call.getStringExtra("peer_name"));
        assertFalse(call.getBooleanExtra("is_caller", true));
        // The activity removes the incoming-call flag from the delivered intent.
        assertFalse(incoming.hasExtra("calbelor_incoming_call"));

        // After the call intent, an ordinary notification_url still navigates the same activity.
        main.newIntent(new Intent().putExtra("notification_url", Site.HOME + "/favourites"));
        assertEquals(Site.HOME + "/favourites", Site.loaded(main.get()));
    }
}
