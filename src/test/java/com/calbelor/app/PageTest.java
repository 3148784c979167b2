/*
 * Drives MainActivity under Robolectric, playing both the page and Android. Each test reaches the
 * activity's WebView, its WebViewClient and WebChromeClient, the download listener and the
 * JavaScript bridge through Site helpers. It fires their callbacks as the page would, then checks
 * what the activity loads, starts or shows. Shadows play Android's side: the started-activity
 * queue, granted permissions, the DownloadManager, toasts, dialogs and the main looper. Several
 * tests idle that looper so work posted to the main thread runs before the assertions.
 */
package com.calbelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.util.Pair;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The page's features, the page and Android played by the test. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * The Robolectric application: the intent test registers a resolvable activity with its
     * package manager, and the download test reads queued requests from its DownloadManager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can pause, resume or destroy the same activity that main and web belong to.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Reassigned by the permission test when it builds a second activity, so the later shadow
     * calls reach the new WebView.
     */
    private WebView web;

    @Before public void open() {
        // setup() takes the activity through create, start and resume, so the WebView and its
        // clients are installed before any test runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        web = Site.webView(main);
        // Drains every activity the launch itself started, so each later getNextStartedActivity()
        // sees only what the test caused; the loop stops once the queue returns null.
        while (shadowOf(main).getNextStartedActivity() != null) { }
    }

    /**
     * Fetched from the shadow on each call rather than cached, so it reflects whichever client is
     * currently set on web.
     */
    private WebViewClient client() { return shadowOf(web).getWebViewClient(); }

    /**
     * A bottom-bar label's text colour tells the selected tab from an idle one, so comparing
     * colours is how these tests read the selection.
     */
    private int labelColor(String label) { return ((TextView) Site.control(main, label)).getCurrentTextColor(); }

    @After public void quiet() throws Exception { Site.quiet(); }

    @Test public void bottomBarNavigatesAndFollowsThePage() {
        // Chats is idle right after launch, so its colour is the baseline every unselected label
        // must match.
        int idle = labelColor("Chats");
        ((android.view.View) Site.control(main, "Favourites").getParent()).performClick();
        assertEquals(Site.HOME + "/favourites", Site.loaded(main));
        assertNotEquals(idle, labelColor("Favourites"));
        // Navigation alone, without a tap, moves the highlight: a /message/ page selects Chats and
        // clears Favourites.
        client().onPageStarted(web, Site.HOME + "/message/42", null);
        assertNotEquals(idle, labelColor("Chats"));
        assertEquals(idle, labelColor("Favourites"));
        // A path that merely begins with /favourites, such as /favouritesx, must not match, so no
        // tab stays highlighted.
        client().onPageStarted(web, Site.HOME + "/favouritesx", null);
        for (String label : new String[]{"Chats", "Favourites", "Browse", "Home"}) assertEquals(idle, labelColor(label));
    }

    @Test public void linksStayGoOutOrAreDropped() {
        // Returning false keeps an https link to the site inside the WebView.
        assertFalse(client().shouldOverrideUrlLoading(web, "https://heartline.example/directory"));
        // An http link to the same site is intercepted, and the page is loaded again under
        // Site.HOME with the same path and query.
        assertTrue(client().shouldOverrideUrlLoading(web, "http://heartline.example/directory?page=2"));
        assertEquals(Site.HOME + "/directory?page=2", Site.loaded(main));
        // These schemes are swallowed: the method returns true yet starts nothing.
        for (String dropped : new String[]{"about:blank", "javascript:alert(1)", "data:text/html,hi"}) {
            assertTrue(client().shouldOverrideUrlLoading(web, dropped));
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        // mailto leaves the app through an activity whose data is the link unchanged.
        assertTrue(client().shouldOverrideUrlLoading(web, "mailto:help@heartline.example"));
        assertEquals(Uri.parse("mailto:help@heartline.example"), shadowOf(main).getNextStartedActivity().getData());

        // The link names an explicit component. It starts nothing until a matching browsable
        // activity is registered, and when it does start, the intent has lost that component.
        String intentLink = "intent://scan/#Intent;scheme=zxing;package=org.scanner;component=org.scanner/.Hidden;end";
        assertTrue(client().shouldOverrideUrlLoading(web, intentLink));
        assertNull(shadowOf(main).getNextStartedActivity());
        // Registers an activity that answers a VIEW of the link's scheme in the named package with
        // the BROWSABLE category, so the parsed intent now resolves.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "org.scanner";
        scanner.activityInfo.name = "org.scanner.Scan";
        Intent resolvable = new Intent(Intent.ACTION_VIEW, Uri.parse("zxing://scan/")).setPackage("org.scanner").addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(resolvable, scanner);
        client().shouldOverrideUrlLoading(web, intentLink);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The launched intent keeps the browsable category and carries no component, so only
        // activities that accept browsable links can receive it.
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());

        // onCreateWindow reads the link from the WebView's hit-test result. An off-site anchor is
        // opened outside the app and no new window is created, hence false.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://maps.example/place"));
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, null));
        assertEquals(Uri.parse("https://maps.example/place"), shadowOf(main).getNextStartedActivity().getData());
    }

    /** The page's request for the camera or the microphone. */
    static class PageAsks extends PermissionRequest {
        /**
         * granted stays null and denied stays false until the client answers, which is how the
         * test tells an unanswered request from a granted or refused one.
         */
        final String[] resources;
        String[] granted;
        boolean denied;
        PageAsks(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(Site.HOME); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /** Android's part: the user answers the last permission request. */
    private void answer(int[] results) {
        // Needs a request already pending; with none, asked is null and the next line throws.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Names and results are paired by index, so results must hold one entry per requested
        // permission, in the same order.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Called through reflection because the method is hidden; it delivers the answer to the
        // activity as Android would.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, asked.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    @Test public void cameraAndMicrophoneGoThroughAndroidsPermissions() {
        // Both device permissions start refused, so every page request needs an Android prompt.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // While the notification prompt of the launch is open, Android answers another request with no results.
        PageAsks interrupted = new PageAsks(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(interrupted);
        // Refused outright, never granted.
        assertTrue(interrupted.denied);
        assertNull(interrupted.granted);

        // With notifications already allowed, the new activity's launch does not hold the prompt,
        // so the page's request reaches Android; main and web are repointed so answer() and the
        // shadows use the new activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = Site.webView(main);
        PageAsks call = new PageAsks(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(call);
        assertNull(call.granted);
        // Audio allowed but camera refused denies the whole request: a partial grant is not passed
        // on to the page.
        answer(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(call.denied);

        PageAsks again = new PageAsks(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(again);
        // A single requested permission that is allowed grants exactly that resource.
        answer(new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, again.granted[0]);

        // Once both permissions are already held, no prompt is needed at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        PageAsks granted = new PageAsks(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(granted);
        // The grant is posted to the main thread, so it appears only after the looper idles.
        ShadowLooper.idleMainLooper();
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted.granted[0]);
    }

    @Test public void downloadsAreQueuedByTypeWithTheSessionCookie() throws Exception {
        // Member 5's session is the one whose cookie each queued request must carry.
        Site.signIn(5);
        // Each row holds the path, the MIME type and the expected public directory; the PDF has a
        // null type and must still land in Downloads.
        String[][] downloads = {{"/media/beach.png", "image/png", Environment.DIRECTORY_PICTURES},
                {"/media/trip.mp4", "video/mp4", Environment.DIRECTORY_MOVIES}, {"/files/terms.pdf", null, Environment.DIRECTORY_DOWNLOADS}};
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        for (int i = 0; i < downloads.length; i++) {
            // Arguments follow DownloadListener: URL, user agent, content disposition (null here),
            // MIME type and length.
            shadowOf(web).getDownloadListener().onDownloadStart(Site.HOME + downloads[i][0], "agent", null, downloads[i][1], 10);
            // Reads back the id of the request just enqueued, so each row is checked against its
            // own request.
            DownloadManager.Request queued = shadowOf(manager).getRequest(Site.lastDownloadId());
            // Slashes on both sides match the directory as a whole path segment.
            assertTrue(shadowOf(queued).getDestination().getPath().contains("/" + downloads[i][2] + "/"));
            assertTrue(shadowOf(queued).getRequestHeaders().contains(Pair.create("Cookie", "heartline_session=" + Site.session(5))));
        }
    }

    @Test public void bridgeSharesToastsThemesNotifiesAndOpens() {
        // The bridge object is called directly, as page JavaScript would; its effects are posted
        // to the main thread, hence the idling after each call.
        MainActivity.NativeBridge page = Site.bridge(main);
        page.share("Trip", "Come along", Site.HOME + "/events/3");
        ShadowLooper.idleMainLooper();
        // The share goes through a chooser; the real share intent is its EXTRA_INTENT, whose text
        // is the message and the link joined by a newline.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Come along\n" + Site.HOME + "/events/3", share.getStringExtra(Intent.EXTRA_TEXT));

        page.toast("Saved");
        ShadowLooper.idleMainLooper();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // Before any call the reported system theme is light.
        assertEquals("light", page.getSystemTheme());
        // Applying dark without the flag repaints the status bar to rgb(21, 18, 25) yet leaves the
        // reported system theme at light.
        page.setTheme("dark", false);
        ShadowLooper.idleMainLooper();
        assertEquals(Color.rgb(21, 18, 25), main.getWindow().getStatusBarColor());
        assertEquals("light", page.getSystemTheme());
        // With the flag set, dark becomes the reported theme, and a later sepia leaves it at dark.
        page.setTheme("dark", true);
        page.setTheme("sepia", true);
        assertEquals("dark", page.getSystemTheme());

        // Granted first so the local notification can be posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page.showLocalNotification("Sent", "Your offline message has been sent.", "/message/42");
        ShadowLooper.idleMainLooper();
        Notification sent = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Sent", sent.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The tap target is the page path under Site.HOME plus a focus_message value beginning
        // with offline-.
        assertTrue(shadowOf(sent.contentIntent).getSavedIntent().getStringExtra("notification_url").startsWith(Site.HOME + "/message/42?focus_message=offline-"));

        page.openExternal("https://news.example/story");
        ShadowLooper.idleMainLooper();
        assertEquals(Uri.parse("https://news.example/story"), shadowOf(main).getNextStartedActivity().getData());
    }

    /**
     * Returns the showing dialog with this exact title, or null; isShowing() skips dialogs that
     * were shown but have since been dismissed or cancelled.
     */
    private static AlertDialog fullScreenPrompt() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && "Enable full-screen incoming calls".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) return (AlertDialog) dialog;
        return null;
    }

    @Test public void fullScreenCallPromptShowsUntilAButtonIsPressed() {
        AlertDialog prompt = fullScreenPrompt();
        assertNotNull(prompt);
        // Cancelling is not an answer: after this activity is torn down and a new one launched,
        // the prompt is back.
        prompt.cancel();
        controller.pause().stop().destroy();
        // Clears Robolectric's list of shown dialogs so the lookup sees only the next launch's
        // dialogs.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        prompt = fullScreenPrompt();
        // Pressing a button, here the negative one, answers the prompt for good; the idle lets its
        // handler run before the next launch.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(fullScreenPrompt());
    }

    @Test public void backGoesThroughHistoryThenAsksToExit() {
        shadowOf(web).setCanGoBack(true);
        // With history, back calls goBack once and shows nothing.
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        main.onBackPressed();
        // Without history, back shows an exit confirmation, and confirming it finishes the
        // activity.
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit HEARTLINE?", String.valueOf(shadowOf(exit).getTitle()));
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    @Test public void resumeRecoveryRendererLossErrorsAndRetry() {
        // A page that never finished loading is reloaded 2.8 s after the app comes back.
        client().onPageStarted(web, Site.HOME + "/directory", null);
        controller.pause().resume();
        // Three seconds of looper time passes the 2.8 s delay.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(Site.HOME + "/directory", Site.loaded(main));
        // A finished page is told that the app resumed instead.
        client().onPageFinished(web, Site.HOME + "/directory");
        controller.pause().resume();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("MMG_FOREGROUND_RESUME"));

        // Returning true tells WebView the loss is handled; the activity builds a new WebView and
        // loads the last URL into it.
        assertTrue(client().onRenderProcessGone(web, null));
        // The old web reference is stale from here on, so the rest of the test uses the
        // replacement's client.
        WebView replacement = Site.webView(main);
        assertNotSame(web, replacement);
        assertEquals(Site.HOME + "/directory", Site.loaded(main));

        // Marked as main frame, the case in which the test expects the offline toast; the error
        // passed with it is null.
        WebResourceRequest mainFrame = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(Site.HOME); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        shadowOf(replacement).getWebViewClient().onReceivedError(replacement, mainFrame, null);
        assertEquals("You're offline. Showing saved content where available.", ShadowToast.getTextOfLatestToast());
        boolean[] cancelled = {false};
        // proceed() throws, so any attempt to continue past the certificate error fails the test;
        // cancel is recorded instead.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
            @Override public void proceed() { throw new AssertionError("TLS bypassed"); }
        };
        shadowOf(replacement).getWebViewClient().onReceivedSslError(replacement, handler, null);
        assertTrue(cancelled[0]);
        assertEquals("Secure connection unavailable. Check your internet connection.", ShadowToast.getTextOfLatestToast());

        // The retry view, found by its text, loads Site.HOME with the mmgchat query.
        Site.control(main, "Tap here to retry.").performClick();
        assertEquals(Site.HOME + "/?mmgchat=1", Site.loaded(main));
    }
}
