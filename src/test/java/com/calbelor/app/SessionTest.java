/*
 * Checks what happens around sign-in and sign-out on a running site. A finished page copies the
 * WebView's session cookie into the app's preferences, registers the Firebase token for that
 * session and fetches unread messages. A token obtained with no session is parked until one
 * exists. Following /logout unregisters the token before preferences and cookies are wiped.
 * PersistentCookieJar is also exercised on its own over the same preferences file, and tests wait
 * on that file with Site.await since the network work ends on other threads.
 */
package com.calbelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/** Session and push registration on page load, and logout. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences mmg = context.getSharedPreferences("mmg", Context.MODE_PRIVATE);
    /**
     * The token the tests expect to see stored, read once when the test instance is built.
     */
    private final String token = FirebaseMessaging.getInstance().getToken().getResult();

    @Before public void startSite() throws Exception { Site.start(); }

    @After public void quiet() throws Exception { Site.quiet(); }

    @Test public void pageLoadBringsTheSessionRegistersTheTokenAndShowsUnreadMessages() throws Exception {
        Site.call(6, "POST", "/chat/5", "{\"body\":\"See you at *eight*\"}");
        Site.signIn(5);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Site.finishPage(activity, Site.HOME + "/dashboard");

        // Stored as host|name=value, with member 5's session copied from the WebView.
        assertTrue(mmg.getString("cookies", "").contains("www.heartline.example|heartline_session=" + Site.session(5)));
        Site.await(() -> token.equals(mmg.getString("fcm_token", "")));
        // Once registered, the token sits in fcm_token and no pending copy remains.
        assertNull(mmg.getString("pending_fcm_token", null));
        Site.await(() -> Site.titled("Farid Nouri") != null);
        // Markers are stripped, so *eight* shows as eight.
        assertEquals("See you at eight", Site.titled("Farid Nouri").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test public void theCookieJarKeepsEachCookieBesideNewOnesAndSendsItOnlyWhereItBelongs() {
        HttpUrl api = HttpUrl.get(Site.API + "/chat/unread");
        PersistentCookieJar jar = new PersistentCookieJar(mmg);
        // The two cookies are saved in separate calls, and the second must not replace the first.
        jar.saveFromResponse(api, List.of(Cookie.parse(api, "heartline_session=s1; Path=/")));
        jar.saveFromResponse(api, List.of(Cookie.parse(api, "api_hint=h1; Path=/api; Secure")));
        // A new jar over the same preferences returns both, which shows the cookies were
        // persisted.
        assertEquals("heartline_session=s1; api_hint=h1", new PersistentCookieJar(mmg).cookieHeader(api));
        // api_hint is scoped to Path=/api, so a page outside that path gets only the session.
        assertEquals("heartline_session=s1", jar.cookieHeader(HttpUrl.get(Site.HOME + "/dashboard")));
        // Plain http gets no Secure cookie, even under /api.
        assertEquals("heartline_session=s1", jar.cookieHeader(HttpUrl.get("http://www.heartline.example/api/x")));
    }

    @Test public void tokenWaitsWithoutASessionAndIsPostedOnceSignedIn() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login page loads without a session, so the token waits as pending_fcm_token.
        Site.finishPage(activity, Site.HOME + "/login?mmgchat=1");
        Site.settle();
        assertEquals(token, mmg.getString("pending_fcm_token", ""));
        assertNull(mmg.getString("fcm_token", null));

        Site.signIn(1);
        Site.finishPage(activity, Site.HOME + "/dashboard");
        Site.await(() -> token.equals(mmg.getString("fcm_token", "")));
        assertNull(mmg.getString("pending_fcm_token", null));
    }

    @Test public void logoutRemovesTheTokenThenWipesEverythingAndLoadsTheLogin() throws Exception {
        Site.signIn(7);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Site.finishPage(activity, Site.HOME + "/dashboard");
        Site.await(() -> token.equals(mmg.getString("fcm_token", "")));
        // Set only so the wipe can be seen to remove it.
        mmg.edit().putString("theme_override", "dark").apply();

        WebView web = Site.webView(activity);
        // /logout is intercepted so the token can be removed first; the WebView loads /logout only
        // afterwards.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Site.HOME + "/logout"));
        Site.await(() -> (Site.HOME + "/logout").equals(Site.loaded(activity)));
        // The site accepted the removal, which it does only for a token it holds and a live session.
        assertNull(mmg.getString("fcm_token", null));
        assertNull(mmg.getString("pending_fcm_unregister", null));

        // Finishing the logout page clears every preference, theme_override included, and the
        // cookies, then loads the login page.
        Site.finishPage(activity, Site.HOME + "/logout");
        Site.await(() -> (Site.HOME + "/login?mmgchat=1").equals(Site.loaded(activity)));
        assertTrue(mmg.getAll().isEmpty());
        assertNull(CookieManager.getInstance().getCookie(Site.HOME));
    }
}
