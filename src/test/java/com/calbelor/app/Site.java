package com.calbelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runs the stand-in site (stubs/site) as its own process, and plays the parts that the app does
 * not: the page's (signing in, finishing a load) and other members' devices (calling the site's API).
 */
final class Site {
    static final String HOME = "https://www.heartline.example";
    static final String API = HOME + "/api/mobile/v1";
    static final Path STUBS = Paths.get(System.getProperty("site.stubs"));
    static final Path DIR = Paths.get(System.getProperty("site.dir"));
    private static final OkHttpClient HTTP = new OkHttpClient();

    private Site() {}

    static synchronized void start() throws Exception {
        if (listening()) return;
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "SiteServer", STUBS.toString(),
                DIR.resolve("app-version.properties").toString(), DIR.resolve("server.p12").toString(), "heartline").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !listening(); i++) Thread.sleep(50);
        if (!listening()) throw new IllegalStateException("The stand-in site did not start");
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static String session(int member) throws Exception {
        Properties seed = new Properties();
        try (InputStream in = Files.newInputStream(STUBS.resolve("seed.properties"))) { seed.load(in); }
        return seed.getProperty("member." + member + ".session");
    }

    /** What the site's login leaves: the member's session cookie in the WebView's cookie store. */
    static void signIn(int member) throws Exception {
        CookieManager.getInstance().setCookie(HOME, "heartline_session=" + session(member));
    }

    /** Another member's device: a request to the site as that member; the reply's JSON, with its status as "http_status". */
    static JSONObject call(int member, String method, String path, String json) throws Exception {
        Request.Builder request = new Request.Builder().url(path.contains("/signals") ? HOME + path : API + path)
                .header("Cookie", "heartline_session=" + session(member));
        if (json != null) request.method(method, RequestBody.create(json, MediaType.parse("application/json")));
        try (Response response = HTTP.newCall(request.build()).execute()) {
            String body = response.body().string();
            return new JSONObject(body.isEmpty() ? "{}" : body).put("http_status", response.code());
        }
    }

    static WebView webView(Activity activity) {
        return LaunchTest.find(activity.getWindow().getDecorView(), WebView.class).get(0);
    }

    /** The page reports its load as finished. */
    static void finishPage(Activity activity, String url) {
        WebView web = webView(activity);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    static String loaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Like await, while the main looper's clock runs ahead, so that polls and tickers fire. */
    static void awaitTicking(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting");
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Every text on the activity's screen. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView text : LaunchTest.find(activity.getWindow().getDecorView(), TextView.class)) texts.add(text.getText().toString());
        return texts;
    }

    /** The button or text whose text ends with the label. */
    static TextView control(Activity activity, String label) {
        for (TextView text : LaunchTest.find(activity.getWindow().getDecorView(), TextView.class))
            if (text.getText().toString().endsWith(label)) return text;
        throw new AssertionError("No control " + label + " among " + texts(activity));
    }

    /** Signed in on the site, the page loaded: the session is in the app's cookie jar. */
    static MainActivity signedIn(int member) throws Exception {
        start();
        signIn(member);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishPage(activity, HOME + "/dashboard");
        return activity;
    }

    /** The page's MatchmakerNative bridge. */
    static MainActivity.NativeBridge bridge(MainActivity activity) {
        return (MainActivity.NativeBridge) shadowOf(webView(activity)).getJavascriptInterface("MatchmakerNative");
    }

    /** Waits for a dialog with this title to be the latest shown. */
    static AlertDialog dialog(String title) throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle())));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The notification showing with this title, or null. */
    static Notification titled(String title) {
        for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications())
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        return null;
    }

    /** The class names of the services stopped since the last call. */
    static List<String> stoppedServices() {
        List<String> names = new ArrayList<>();
        for (Intent stopped; (stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; )
            names.add(stopped.getComponent().getClassName());
        return names;
    }

    /** Waits until the call's field, as the member's device reads it from the site, holds. */
    static void awaitCall(int member, String id, String field, Predicate<String> holds) throws InterruptedException {
        await(() -> { try { return holds.test(call(member, "GET", "/call/" + id, null).getString(field)); } catch (Exception e) { return false; } });
    }

    /** The id of the download that the app queued last. */
    static long lastDownloadId() {
        DownloadManager manager = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        long last = -1;
        for (long id = 0, found = 0; found < shadowOf(manager).getRequestCount(); id++)
            if (shadowOf(manager).getRequest(id) != null) { last = id; found++; }
        return last;
    }

    /**
     * Waits until no thread is running a request or the app's code, running the main looper, so that
     * nothing that a test started lands in the next test, whose start runs the main looper before
     * Robolectric sets up the application.
     */
    static void quiet() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        for (int calm = 0; calm < 3 && System.currentTimeMillis() < deadline; calm = busy() ? 0 : calm + 1) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        ShadowLooper.idleMainLooper();
    }

    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            if (thread.getKey().getName().startsWith("OkHttp http")) return true;
            for (StackTraceElement frame : thread.getValue()) if (frame.getClassName().startsWith("com.calbelor.app.")) return true;
        }
        return false;
    }

    /** Lets replies in flight land, then runs the main looper. */
    static void settle() throws InterruptedException {
        Thread.sleep(700);
        ShadowLooper.idleMainLooper();
    }
}
