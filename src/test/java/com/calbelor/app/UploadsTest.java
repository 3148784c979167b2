package com.calbelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Uploads from the page, chat attachments, and shares into the app. */
@RunWith(RobolectricTestRunner.class)
public class UploadsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Another app's files, shared by content URI: their name is the last segment, their bytes the name's (share()). */
    public static class AnotherApp extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor row = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            row.addRow(new Object[]{uri.getLastPathSegment()});
            return row;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The page's file input. */
    static WebChromeClient.FileChooserParams input(String... accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                if (accept.length > 0 && accept[0].equals("broken")) throw new IllegalStateException("no picker");
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
            }
        };
    }

    /** What the page's file input is answered with, each time. */
    static class Answers implements ValueCallback<Uri[]> {
        final List<Uri[]> answers = new ArrayList<>();
        @Override public void onReceiveValue(Uri[] value) { answers.add(value); }
    }

    private MainActivity main;
    private WebView web;

    @Before public void open() {
        Robolectric.setupContentProvider(NativeGalleryTest.DeviceMedia.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(AnotherApp.class, "org.photos.share");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = Site.webView(main);
        while (shadowOf(main).getNextStartedActivity() != null) { }
    }

    private Answers choose(String... accept) {
        Answers answers = new Answers();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers, input(accept));
        return answers;
    }

    @After public void quiet() throws Exception { Site.quiet(); }

    @Test public void mediaInputFallsBackToAChooserThatOffersTheInAppGallery() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo systemChooser = new ResolveInfo();
        systemChooser.activityInfo = new ActivityInfo();
        systemChooser.activityInfo.packageName = "android";
        systemChooser.activityInfo.name = "com.android.internal.app.ChooserActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), systemChooser);
        Answers page = choose("image/*,video/*");

        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, offered.getAction());
        List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(offered, 0);
        assertEquals(NativeGalleryActivity.class.getName(), handlers.get(0).activityInfo.name);

        NativeGalleryActivity gallery = Robolectric.buildActivity(NativeGalleryActivity.class, offered).setup().get();
        android.widget.GridView grid = LaunchTest.find(gallery.getWindow().getDecorView(), android.widget.GridView.class).get(0);
        grid.getAdapter().getView(0, null, grid).performClick();
        grid.getAdapter().getView(2, null, grid).performClick();
        Site.control(gallery, "Send (2)").performClick();
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        assertEquals(1, page.answers.size());
        assertEquals(2, page.answers.get(0).length);
    }

    @Test public void preparedGalleryAndCameraAndOtherFiles() {
        Site.bridge(main).prepareNativeGallery();
        choose(".pdf");
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(main).getNextStartedActivity().getAction());

        Site.bridge(main).prepareNativeCamera();
        Answers camera = choose("image/*");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, camera.answers.size());
        assertNull(camera.answers.get(0));

        Answers document = choose(".pdf", "application/msword");
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri file = Uri.parse("content://org.photos.share/files/terms.pdf");
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, document.answers.get(0));
    }

    @Test public void everyChooserIsAnsweredOnce() {
        Answers first = choose(".pdf");
        Answers second = choose(".doc");
        assertEquals(1, first.answers.size());
        assertNull(first.answers.get(0));
        Answers broken = new Answers();
        assertFalse(shadowOf(web).getWebChromeClient().onShowFileChooser(web, broken, input("broken")));
        assertEquals(1, second.answers.size());
        assertEquals(1, broken.answers.size());
        assertEquals("Unable to open the selected file source.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void acceptTypesThatCountAsMedia() {
        String[][] media = {{".JPG, .heic"}, {"video/mp4"}, {"image/png", ".webm"}};
        String[][] other = {{"image/*", ".pdf"}, {""}, {}, {"audio/mpeg"}};
        for (String[] accept : media) {
            choose(accept);
            assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(main).getNextStartedActivity().getAction());
        }
        for (String[] accept : other) {
            choose(accept);
            assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).getNextStartedActivity().getAction());
        }
    }

    private File media(String name) { return new File(new File(context.getFilesDir(), "mmg-media"), name); }

    @Test public void chatAttachmentsDownloadOpenAndSaveWithTheSession() throws Exception {
        main = Site.signedIn(5);
        web = Site.webView(main);
        MainActivity.NativeBridge page = Site.bridge(main);
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        for (String[] file : new String[][] {{"itinerary.txt", "text/plain"}, {"beach.png", "image/png"}}) {
            page.openChatFile(Site.HOME + "/attachments/" + file[0], file[1]);
            long id = Site.lastDownloadId();
            DownloadManager.Request queued = shadowOf(manager).getRequest(id);
            assertTrue(shadowOf(queued).getRequestHeaders().contains(android.util.Pair.create("Cookie", "heartline_session=" + Site.session(5))));
            shadowOf(queued).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            ShadowLooper.idleMainLooper();
            Intent viewer = shadowOf(main).getNextStartedActivity();
            assertEquals(file[1], ((Intent) viewer.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        }

        page.saveChatAttachment(Site.HOME + "/attachments/beach.png", "beach.png", "image/png");
        Site.await(() -> "Saved in HEARTLINE media.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("mmg-media-saved"));
        assertArrayEquals(Files.readAllBytes(Site.STUBS.resolve("files/beach.png")), Files.readAllBytes(media("beach.png").toPath()));
        assertTrue(page.isChatAttachmentSaved("beach.png"));
        assertTrue(page.openSavedChatAttachment("beach.png", "image/png"));
        Intent open = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.calbelor.app.mmgchat.fileprovider/mmg_media/beach.png"), open.getData());

        page.downloadChatAttachment(Site.HOME + "/attachments/itinerary.txt", "../trip plan.txt");
        Site.await(() -> media(".._trip plan.txt").isFile());
        page.downloadChatAttachment(Site.HOME + "/attachments/gone.txt", "gone.txt");
        Site.await(() -> "Could not save this attachment. Check your connection and try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(media("gone.txt.part").exists() || media("gone.txt").exists());

        page.saveChatAttachment("https://files.example/beach.png", "x.png", "image/png");
        assertEquals("This attachment link is not trusted.", ShadowToast.getTextOfLatestToast());
        page.openChatFile("http://www.heartline.example/attachments/itinerary.txt", "text/plain");
        assertEquals("This attachment link is not trusted.", ShadowToast.getTextOfLatestToast());
        assertFalse(page.openSavedChatAttachment("never.png", "image/png"));
    }

    private Intent share(int files) {
        ArrayList<Uri> streams = new ArrayList<>();
        for (int i = 0; i < files; i++) {
            Uri uri = Uri.parse("content://org.photos.share/pictures/photo" + i + ".png");
            shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri,
                    () -> new java.io.ByteArrayInputStream(("bytes of " + uri.getLastPathSegment()).getBytes()));
            streams.add(uri);
        }
        return new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_TEXT, "Look at these").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
    }

    @Test public void sharedTextAndFilesAreStagedHandedOverOnceAndServed() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, share(2)).setup().get();
        web = Site.webView(main);
        assertEquals(Site.HOME + "/chats", Site.loaded(main));
        Site.finishPage(main, Site.HOME + "/chats");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("mmg-incoming-share"));

        JSONObject payload = new JSONObject(Site.bridge(main).getPendingSharePayload());
        assertEquals("", Site.bridge(main).getPendingSharePayload());
        assertEquals("Look at these", payload.getString("text"));
        JSONArray files = payload.getJSONArray("files");
        assertEquals("photo1.png", files.getJSONObject(1).getString("name"));
        assertEquals("image/png", files.getJSONObject(1).getString("type"));
        String url = files.getJSONObject(1).getString("url");
        WebResourceResponse served = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
        assertEquals(200, served.getStatusCode());
        assertEquals("bytes of photo1.png", new String(served.getData().readAllBytes()));

        Site.bridge(main).deleteStagedSharedFile(Uri.parse(url).getLastPathSegment());
        assertEquals(404, shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url).getStatusCode());
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "https://appassets.androidplatform.net/shared/../../secrets"));
    }

    @Test public void stagingKeepsTheNewestFortyAndReportsUnreadableShares() {
        Robolectric.buildActivity(MainActivity.class, share(42)).setup();
        assertEquals(40, new File(context.getCacheDir(), "mmg-shares").listFiles().length);

        Intent unreadable = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://nobody.example/file"));
        Robolectric.buildActivity(MainActivity.class, unreadable).setup();
        assertEquals("The shared item could not be read. Try sharing it again.", ShadowToast.getTextOfLatestToast());
    }
}
