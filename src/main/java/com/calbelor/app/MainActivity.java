package com.calbelor.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the site in a single WebView. Native parts are the bottom navigation bar, the unread
 * badge, file and camera pickers, downloads, share staging, push registration and call launching.
 */
public class MainActivity extends Activity {
    /**
     * Selects the Lite edition: home URL, user-agent suffix, login URL and update-manifest fields
     * all depend on it.
     */
    private static final boolean IS_LITE = true;
    private static final int REQUEST_FILE = 9101;
    private static final int REQUEST_MEDIA_PERMISSIONS = 9102;
    private static final int REQUEST_NOTIFICATIONS = 9103;
    private static final String SITE = "https://www.heartline.example";
    private static final String API = SITE + "/api/mobile/v1";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private WebView webView;
    private ProgressBar progress;
    private TextView offlinePanel;
    private PersistentCookieJar cookieJar;
    private OkHttpClient http;
    private boolean pageLoaded;
    private boolean logoutInProgress;
    private ValueCallback<Uri[]> fileChooserCallback;
    private FrameLayout root;
    private LinearLayout bottomNav;
    private final List<LinearLayout> bottomNavItems = new ArrayList<>();
    private final List<TextView> bottomNavIcons = new ArrayList<>();
    private final List<TextView> bottomNavLabels = new ArrayList<>();
    private TextView chatsUnreadBadge;
    private final Handler unreadCounterHandler = new Handler(Looper.getMainLooper());
    private final Runnable unreadCounterRefresh = new Runnable() {
        @Override
        public void run() {
            refreshChatsUnreadCounter();
            // The poll reschedules itself every 15 s only while the activity is in the foreground.
            // onPause removes the pending run.
            if (activityInForeground && !isFinishing() && !isDestroyed()) {
                unreadCounterHandler.postDelayed(this, 15000L);
            }
        }
    };
    private String activeNativeDestination = "";
    private boolean nativeDarkTheme = false;
    private String pendingShareText = "";
    private String pendingSharePayload = "";
    private boolean updateCheckAttemptedThisForeground = false;
    private boolean activityInForeground = false;
    private int foregroundSessionId = 0;
    private final Handler updateRetryHandler = new Handler(Looper.getMainLooper());
    private final Handler lifecycleRecoveryHandler = new Handler(Looper.getMainLooper());
    private long lastPageFinishedAt = 0L;
    private boolean resumeRecoveryPending = false;
    private BroadcastReceiver attachmentDownloadReceiver;
    private long pendingOpenDownloadId = -1L;
    private String pendingOpenMimeType;
    private final Runnable updateRetry = new Runnable() {
        @Override public void run() {
            if (activityInForeground && !isFinishing() && !isDestroyed()) {
                updateCheckAttemptedThisForeground = false;
                checkForAppUpdate();
            }
        }
    };
    private String pendingDownloadUrl;
    private PermissionRequest pendingWebPermission;
    /**
     * The default is the edition's home page. onCreate replaces it with the stored last_page_url
     * when there is one.
     */
    private String lastKnownUrl = homeUrl();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draw edge to edge; the root view pads itself for the system bars.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        applyNativeAppearance(resolvePreferredTheme());
        lastKnownUrl = getSharedPreferences("mmg", MODE_PRIVATE).getString("last_page_url", lastKnownUrl);
        cookieJar = new PersistentCookieJar(getSharedPreferences("mmg", MODE_PRIVATE));
        http = new OkHttpClient.Builder().cookieJar(cookieJar).build();
        buildShell();
        updateNativeNavigation(lastKnownUrl);
        requestNotificationPermission();
        requestFullScreenCallPermissionIfNeeded();
        createWebView(savedInstanceState);
        handleLaunchIntent(getIntent());
    }

    private void requestFullScreenCallPermissionIfNeeded() {
        // canUseFullScreenIntent exists from API 34, so older versions skip the prompt.
        if (Build.VERSION.SDK_INT < 34) return;
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager == null || manager.canUseFullScreenIntent()) return;
            SharedPreferences preferences = getSharedPreferences("mmg", MODE_PRIVATE);
            // Either button marks the prompt as shown. Dismissing it with back does not, so it
            // appears again on the next launch.
            if (preferences.getBoolean("full_screen_call_prompt_shown", false)) return;
            new AlertDialog.Builder(this)
                    .setTitle("Enable full-screen incoming calls")
                    .setMessage("Allow HEARTLINE to display incoming voice and video calls over the lock screen. Android requires this permission for WhatsApp-style full-screen call alerts.")
                    .setNegativeButton("Not now", (dialog, which) -> getSharedPreferences("mmg", MODE_PRIVATE)
                            .edit().putBoolean("full_screen_call_prompt_shown", true).apply())
                    .setPositiveButton("Enable", (dialog, which) -> {
                        getSharedPreferences("mmg", MODE_PRIVATE).edit().putBoolean("full_screen_call_prompt_shown", true).apply();
                        try { startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + getPackageName()))); }
                        catch (Exception ignored) {}
                    })
                    .show();
        } catch (Exception ignored) {}
    }

    private void retryUpdateCheckWhenOnline() {
        if (!activityInForeground || isFinishing() || isDestroyed()) return;
        updateCheckAttemptedThisForeground = false;
        // Removing first keeps at most one retry pending. The retry clears the attempted flag and
        // checks again after 30 s.
        updateRetryHandler.removeCallbacks(updateRetry);
        updateRetryHandler.postDelayed(updateRetry, 30_000L);
    }

    private void checkForAppUpdate() {
        if (!activityInForeground || updateCheckAttemptedThisForeground || isFinishing() || isDestroyed()) return;
        updateCheckAttemptedThisForeground = true;
        updateRetryHandler.removeCallbacks(updateRetry);
        // The session number is captured so the reply can be matched against the current
        // foreground session. Each onResume increments foregroundSessionId, so a reply that
        // arrives after the user left and came back shows no dialog.
        final int requestForegroundSession = foregroundSessionId;

        Request request = new Request.Builder()
                .url(API + "/app-version")
                .header("Cache-Control", "no-cache")
                .get()
                .build();
        http.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> retryUpdateCheckWhenOnline());
            }
            @Override public void onResponse(Call call, Response response) {
                try (response) {
                    if (!response.isSuccessful() || response.body() == null) {
                        runOnUiThread(() -> retryUpdateCheckWhenOnline());
                        return;
                    }
                    JSONObject data = new JSONObject(response.body().string());
                    // A reply without "available": true is treated like a failure and retried in
                    // 30 s.
                    if (!data.optBoolean("available", false)) { runOnUiThread(() -> retryUpdateCheckWhenOnline()); return; }

                    // Each build checks only its own edition's fields.
                    // The edition-specific flag falls back to the generic "available" value. A
                    // server that sends only "available": true therefore counts as an update for
                    // both editions.
                    final boolean editionAvailable = data.optBoolean(IS_LITE ? "lite_available" : "full_available", data.optBoolean("available", false));
                    if (!editionAvailable) { runOnUiThread(() -> retryUpdateCheckWhenOnline()); return; }

                    final int latest = data.optInt(IS_LITE ? "version_code" : "full_version_code", 0);
                    // A version code no newer than this build's, or a missing one (0), ends the
                    // check with no retry. updateCheckAttemptedThisForeground stays true, so the
                    // server is not asked again until the next onPause resets the flag.
                    if (latest <= BuildConfig.VERSION_CODE) return;
                    final String latestName = data.optString(IS_LITE ? "app_version" : "full_app_version", "");
                    // Without a download URL, each edition falls back to its own site path.
                    final String download = data.optString(IS_LITE ? "download_url" : "full_download_url", IS_LITE ? "/download-app" : "/download/android/full");
                    runOnUiThread(() -> {
                        // Skip the prompt if the user left the app or came back since the request was sent.
                        if (!activityInForeground || requestForegroundSession != foregroundSessionId
                                || isFinishing() || isDestroyed()) return;
                        final String versionLabel = latestName.isEmpty() ? "version code " + latest : latestName;
                        String message = "You are currently using MMGChat version " + BuildConfig.VERSION_NAME + ".\n\n"
                                + "The latest version available on the server is " + versionLabel + " (version code " + latest + ").\n\n"
                                + "Would you like to download the update now?";
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("MMGChat update available")
                                .setMessage(message)
                                .setPositiveButton("Yes", (dialog, choice) -> {
                                    String target = download == null || download.trim().isEmpty() ? "/download-app" : download.trim();
                                    if (!target.startsWith("http://") && !target.startsWith("https://")) {
                                        target = SITE + (target.startsWith("/") ? target : "/" + target);
                                    }
                                    Uri parsed = Uri.parse(target);
                                    String updateHost = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase();
                                    if (!"heartline.example".equals(updateHost) && !"www.heartline.example".equals(updateHost)) {
                                        webView.loadUrl(SITE + "/download-app");
                                    } else {
                                        webView.loadUrl(parsed.toString());
                                    }
                                })
                                .setNegativeButton("No", (dialog, choice) -> dialog.dismiss())
                                .setOnCancelListener(dialog -> dialog.dismiss())
                                .show();
                    });
                } catch (Exception ignored) {}
            }
        });
    }

    private String homeUrl() {
        return IS_LITE ? SITE + "/?mmgchat=1" : SITE + "/";
    }

    private void buildShell() {
        root = new FrameLayout(this);
        root.setBackgroundColor(nativeDarkTheme ? Color.rgb(21,18,25) : Color.rgb(255,245,248));
        // Pad the root so content stays clear of the system bars and display cutouts.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets safe = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
        webView = new WebView(this);
        webView.setBackgroundColor(nativeDarkTheme ? Color.rgb(21,18,25) : Color.rgb(255,245,248));
        int navHeight = dp(64);
        FrameLayout.LayoutParams webLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The margin keeps page content above the 64 dp native bar, which overlays the bottom of
        // the root.
        webLp.bottomMargin = navHeight;
        root.addView(webView, webLp);

        // Native bottom navigation bar.
        bottomNav = new LinearLayout(this);
        bottomNav.setOrientation(LinearLayout.HORIZONTAL);
        bottomNav.setGravity(Gravity.CENTER);
        bottomNav.setPadding(dp(5), dp(5), dp(5), dp(5));
        bottomNav.setElevation(dp(10));
        // These four arrays are parallel, and their order must match the indexes in
        // selectedNativeIndex.
        String[] icons = {"💬", "❤️", "🔎", "🏠"};
        String[] labels = {"Chats", "Favourites", "Browse", "Home"};
        String[] targets = {"/chats", "/favourites", "/directory", "/dashboard"};
        for (int i = 0; i < labels.length; i++) {
            final String target = targets[i];
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setClickable(true);
            item.setFocusable(true);
            item.setPadding(dp(2), dp(4), dp(2), dp(4));
            TextView icon = new TextView(this);
            icon.setText(icons[i]);
            icon.setGravity(Gravity.CENTER);
            icon.setTextSize(19f);
            icon.setIncludeFontPadding(false);
            TextView label = new TextView(this);
            label.setText(labels[i]);
            label.setGravity(Gravity.CENTER);
            label.setTextSize(10.5f);
            label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            label.setIncludeFontPadding(false);
            label.setSingleLine(true);
            FrameLayout iconFrame = new FrameLayout(this);
            iconFrame.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(23), Gravity.CENTER));
            // Only the Chats item, index 0, gets the unread badge.
            if (i == 0) {
                chatsUnreadBadge = new TextView(this);
                chatsUnreadBadge.setTextSize(9.5f);
                chatsUnreadBadge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                chatsUnreadBadge.setTextColor(Color.WHITE);
                chatsUnreadBadge.setGravity(Gravity.CENTER);
                chatsUnreadBadge.setMinWidth(dp(17));
                chatsUnreadBadge.setMinHeight(dp(17));
                chatsUnreadBadge.setPadding(dp(4), 0, dp(4), 0);
                GradientDrawable badge = new GradientDrawable();
                badge.setColor(Color.rgb(220, 35, 82));
                badge.setCornerRadius(dp(20));
                chatsUnreadBadge.setBackground(badge);
                chatsUnreadBadge.setVisibility(View.GONE);
                FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(17), Gravity.TOP | Gravity.RIGHT);
                badgeLp.rightMargin = dp(12);
                iconFrame.addView(chatsUnreadBadge, badgeLp);
            }
            item.addView(iconFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(23)));
            item.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));
            item.setContentDescription(icons[i] + " " + labels[i]);
            item.setOnClickListener(v -> navigateFromNativeBar(target));
            bottomNavItems.add(item);
            bottomNavIcons.add(icon);
            bottomNavLabels.add(label);
            bottomNav.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        FrameLayout.LayoutParams navLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, navHeight, Gravity.BOTTOM);
        root.addView(bottomNav, navLp);
        // Applied here again because the nav items exist only now and need their active colors.
        applyNativeAppearance(resolvePreferredTheme());
        refreshChatsUnreadCounter();

        root.setClipToPadding(true);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(190, 45, 105)));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP);
        root.addView(progress, lp);

        offlinePanel = new TextView(this);
        offlinePanel.setVisibility(View.GONE);
        offlinePanel.setGravity(Gravity.CENTER);
        offlinePanel.setTextColor(Color.rgb(72, 34, 53));
        offlinePanel.setTextSize(16);
        offlinePanel.setPadding(dp(28), dp(24), dp(28), dp(24));
        offlinePanel.setBackgroundColor(nativeDarkTheme ? Color.rgb(25,20,29) : Color.rgb(255,245,248));
        offlinePanel.setText("HEARTLINE.EXAMPLE\n\nWe couldn't connect to the community just now. Please check your internet connection and try again.\n\nTap here to retry.");
        offlinePanel.setOnClickListener(v -> { offlinePanel.setVisibility(View.GONE); webView.loadUrl(homeUrl()); });
        root.addView(offlinePanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        applyNativeAppearance(resolvePreferredTheme());
    }

    private boolean isSystemDarkMode() {
        return (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    private String resolvePreferredTheme() {
        SharedPreferences prefs = getSharedPreferences("mmg", MODE_PRIVATE);
        String saved = prefs.getString("theme_override", "");
        // Only a saved "dark" or "light" overrides the system theme; any other stored value is
        // ignored.
        return "dark".equals(saved) || "light".equals(saved) ? saved : (isSystemDarkMode() ? "dark" : "light");
    }

    private void applyNativeAppearance(String theme) {
        nativeDarkTheme = "dark".equals(theme);
        int barColor = nativeDarkTheme ? Color.rgb(25,20,29) : Color.rgb(255,245,248);
        int appBackground = nativeDarkTheme ? Color.rgb(21,18,25) : Color.rgb(255,245,248);
        int inkBarText = nativeDarkTheme ? Color.rgb(245,237,244) : Color.rgb(101,20,61);
        android.view.Window window = getWindow();
        // Keep the Android system bars visible and legible while matching the page header/navigation.
        window.setStatusBarColor(appBackground);
        // Below API 26 the light theme uses a dark navigation bar, because light navigation-bar
        // icons are available only from API 26.
        window.setNavigationBarColor(nativeDarkTheme ? appBackground : (Build.VERSION.SDK_INT >= 26 ? appBackground : Color.rgb(101,20,61)));
        // Stop the system from adding a contrast scrim behind the bars.
        if (Build.VERSION.SDK_INT >= 29) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        androidx.core.view.WindowInsetsControllerCompat controller =
                androidx.core.view.WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(!nativeDarkTheme);
        controller.setAppearanceLightNavigationBars(!nativeDarkTheme && Build.VERSION.SDK_INT >= 26);
        if (root != null) root.setBackgroundColor(appBackground);
        if (webView != null) webView.setBackgroundColor(appBackground);
        if (bottomNav != null) {
            bottomNav.setBackgroundColor(barColor);
            int selected = selectedNativeIndex();
            for (int i = 0; i < bottomNavItems.size(); i++) {
                boolean active = i == selected;
                int itemColor = active ? (nativeDarkTheme ? Color.rgb(255,213,232) : Color.rgb(157,23,78)) : inkBarText;
                bottomNavIcons.get(i).setTextColor(itemColor);
                bottomNavLabels.get(i).setTextColor(itemColor);
                LinearLayout item = bottomNavItems.get(i);
                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(dp(18));
                if (active) {
                    background.setColor(nativeDarkTheme ? Color.rgb(74,39,62) : Color.rgb(255,225,238));
                    background.setStroke(dp(1), nativeDarkTheme ? Color.rgb(190,91,143) : Color.rgb(243,181,208));
                    item.setElevation(dp(3));
                } else {
                    background.setColor(Color.TRANSPARENT);
                    background.setStroke(dp(1), Color.TRANSPARENT);
                    item.setElevation(0f);
                }
                item.setBackground(background);
            }
        }
        if (offlinePanel != null) {
            offlinePanel.setTextColor(inkBarText);
            offlinePanel.setBackgroundColor(barColor);
        }
    }

    private void refreshChatsUnreadCounter() {
        if (http == null || isFinishing() || isDestroyed()) return;
        Request request = new Request.Builder()
                .url(API + "/chats")
                .header("Cache-Control", "no-cache")
                .get()
                .build();
        http.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // Best effort; the next poll tries again.
            }
            @Override public void onResponse(Call call, Response response) {
                try (response) {
                    if (response.isSuccessful() && response.body() != null) {
                        JSONObject body = new JSONObject(response.body().string());
                        // Negative counts are clamped to 0. A 401 or 403 hides the badge, while
                        // other errors leave it unchanged.
                        int unread = Math.max(0, body.optInt("unread_total", 0));
                        updateChatsUnreadBadge(unread);
                    } else if (response.code() == 401 || response.code() == 403) {
                        updateChatsUnreadBadge(0);
                    }
                } catch (Exception ignored) {}
            }
        });
    }

    private void updateChatsUnreadBadge(int unread) {
        runOnUiThread(() -> {
            if (chatsUnreadBadge == null || isFinishing() || isDestroyed()) return;
            if (unread <= 0) {
                chatsUnreadBadge.setVisibility(View.GONE);
            } else {
                // Counts above 99 show "99+". For example, 150 shows "99+", and 7 shows "7".
                chatsUnreadBadge.setText(unread > 99 ? "99+" : String.valueOf(unread));
                chatsUnreadBadge.setVisibility(View.VISIBLE);
            }
            chatsUnreadBadge.setContentDescription(unread + " unread chat messages");
        });
    }

    private int selectedNativeIndex() {
        if ("/chats".equals(activeNativeDestination)) return 0;
        if ("/favourites".equals(activeNativeDestination)) return 1;
        if ("/directory".equals(activeNativeDestination)) return 2;
        if ("/dashboard".equals(activeNativeDestination)) return 3;
        return -1; // Home is Dashboard; other pages highlight nothing.
    }

    private void updateNativeNavigation(String url) {
        String path;
        try { path = Uri.parse(url == null ? "" : url).getPath(); } catch (Exception ignored) { path = ""; }
        if (path == null) path = "";
        // A conversation page "/message/<digits>" highlights Chats. Sections match exactly or by a
        // "/section/" prefix, so "/favouritesx" highlights nothing.
        if ("/chats".equals(path) || path.matches("/message/[0-9]+")) activeNativeDestination = "/chats";
        else if (path.equals("/favourites") || path.startsWith("/favourites/")) activeNativeDestination = "/favourites";
        else if (path.equals("/directory") || path.startsWith("/directory/")) activeNativeDestination = "/directory";
        else if (path.equals("/dashboard") || path.startsWith("/dashboard/")) activeNativeDestination = "/dashboard";
        else activeNativeDestination = "";
        applyNativeAppearance(resolvePreferredTheme());
    }

    private void navigateFromNativeBar(String target) {
        if (webView == null) return;
        // The highlight is set before the load so the bar responds at once. onPageStarted then
        // recomputes it from the real URL.
        activeNativeDestination = target;
        applyNativeAppearance(resolvePreferredTheme());
        // Make sure the page is fully visible.
        webView.setAlpha(1f);
        webView.loadUrl(SITE + target);
    }

    @Override public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyNativeAppearance(resolvePreferredTheme());
        // Lets the page re-read the theme when the system night mode changes.
        if (webView != null) webView.evaluateJavascript("if(window.MMGApplySystemTheme){window.MMGApplySystemTheme();}", null);
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView(Bundle saved) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setTextZoom(100);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // The suffix tells the server which native edition is calling.
        settings.setUserAgentString(settings.getUserAgentString()
                + (IS_LITE ? " MMGAndroid/4.4 MMGChatLite/1" : " MMGAndroid/4.4 MMGChatFull/1"));
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);
        webView.addJavascriptInterface(new NativeBridge(), "MatchmakerNative");
        webView.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse shared = interceptSharedFile(request.getUrl());
                return shared != null ? shared : super.shouldInterceptRequest(view, request);
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse shared = interceptSharedFile(Uri.parse(url));
                return shared != null ? shared : super.shouldInterceptRequest(view, url);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return routeUrl(request.getUrl().toString());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return routeUrl(url);
            }
            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // Prevent the browser's white/dark default document canvas from exposing beneath the page.
                view.setBackgroundColor(nativeDarkTheme ? Color.rgb(21,18,25) : Color.rgb(255,245,248));
                updateNativeNavigation(url);
                // Only first-party URLs are remembered, for restart and foreground recovery.
                if (url != null && url.startsWith(SITE)) {
                    lastKnownUrl = url;
                    getSharedPreferences("mmg", MODE_PRIVATE).edit().putString("last_page_url", url).apply();
                }
                // pageLoaded stays false until onPageFinished, and foreground recovery uses it to
                // decide whether to reload.
                pageLoaded = false;
                offlinePanel.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(WebView view, String url) {
                // This runs on the load that unregisterPushTokenThenLogout starts, because
                // logoutInProgress is still true then. The flag is cleared here so later pages
                // finish normally.
                boolean loggedOutPage = logoutInProgress || (url != null && "/logout".equals(Uri.parse(url).getPath()));
                if (loggedOutPage) {
                    logoutInProgress = false;
                    // Local logout cleanup starts after the server unregister call returns.
                    if (cookieJar != null) cookieJar.clear();
                    if (webView != null) {
                        webView.clearCache(true);
                        webView.clearHistory();
                        webView.evaluateJavascript("try{localStorage.clear();sessionStorage.clear();if(window.caches)caches.keys().then(keys=>Promise.all(keys.map(k=>caches.delete(k))));}catch(e){}", null);
                    }
                    android.webkit.WebStorage.getInstance().deleteAllData();
                    // This wipes every key in "mmg", not only the session data. That includes
                    // last_page_url, theme_override, the FCM tokens and the full-screen prompt
                    // flag, so the prompt can appear again after logout.
                    getSharedPreferences("mmg", MODE_PRIVATE).edit().clear().apply();
                    // The login page loads only inside the removeAllCookies callback, after the
                    // flush. If it loaded earlier, the login request could still carry the old
                    // session cookies.
                    CookieManager.getInstance().removeAllCookies(removed -> runOnUiThread(() -> {
                        CookieManager.getInstance().flush();
                        if (webView != null && !isFinishing()) {
                            String loginUrl = SITE + (IS_LITE ? "/login?mmgchat=1" : "/login");
                            webView.clearHistory();
                            webView.loadUrl(loginUrl);
                        }
                    }));
                    return;
                }
                pageLoaded = true;
                lastPageFinishedAt = SystemClock.elapsedRealtime();
                progress.setVisibility(View.GONE);
                // Make sure the page is fully visible.
                if (webView != null) webView.setAlpha(1f);
                syncWebCookies();
                registerPushToken();
                if (url != null) {
                    Uri opened = Uri.parse(url);
                    String openedPath = opened.getPath() == null ? "" : opened.getPath();
                    if (openedPath.matches("/message/[0-9]+")) {
                        // Clears any notifications for the conversation now on screen.
                        ChatNotificationManager.clearConversation(MainActivity.this, openedPath.substring("/message/".length()));
                    }
                }
                installNativeWebEnhancements();
                deliverPendingShare();
                refreshChatsUnreadCounter();
            }
            @Override public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
                // Prevent a dead renderer from terminating the native host application.
                if (view == webView && root != null) {
                    // Returning true below keeps the process alive once the dead view is detached.
                    // The replacement goes in at index 0 so it stays under the nav bar, progress
                    // bar and offline panel. Its 64 dp bottom margin must match navHeight in
                    // buildShell.
                    root.removeView(view);
                    try { view.destroy(); } catch (Exception ignored) {}
                    webView = new WebView(MainActivity.this);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    lp.bottomMargin = dp(64);
                    root.addView(webView, 0, lp);
                    // Passing null skips state restoration, so the new view loads lastKnownUrl.
                    createWebView(null);
                }
                return true;
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    progress.setVisibility(View.GONE);
                    // The offline panel stays hidden; whatever the page cached is left visible and
                    // a toast is shown.
                    offlinePanel.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, "You're offline. Showing saved content where available.", Toast.LENGTH_LONG).show();
                }
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Never bypass TLS.
                handler.cancel();
                progress.setVisibility(View.GONE);
                offlinePanel.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, "Secure connection unavailable. Check your internet connection.", Toast.LENGTH_LONG).show();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                // The bar hides once progress reaches 100.
                progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // The WebView expects every file-chooser callback to be answered exactly once. A
                // callback still pending is answered with null before the new one replaces it.
                if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = cb;
                // The prepareNativeGallery and prepareNativeCamera flags are one-shot and are
                // cleared here before use. If both are set, the gallery wins and the camera flag
                // stays set for the next chooser.
                if (forceNativeGalleryNextChooser) {
                    forceNativeGalleryNextChooser = false;
                    openNativeGallery();
                    return true;
                }
                if (forceNativeCameraNextChooser) {
                    forceNativeCameraNextChooser = false;
                    openNativeCamera();
                    return true;
                }
                String[] types = params.getAcceptTypes();
                boolean onlyMediaRequested = false;
                if (types != null) {
                    boolean sawMedia = false, sawDocument = false;
                    for (String group : types) {
                        if (group == null) continue;
                        String[] parts = group.split(",");
                        for (String rawType : parts) {
                            String type = rawType.trim().toLowerCase(Locale.ROOT);
                            if (type.isEmpty()) continue;
                            if (type.startsWith("image/") || type.startsWith("video/")) sawMedia = true;
                            else if (type.startsWith(".")) {
                                // Image and video file extensions count as media;
                                // any other extension counts as a document.
                                if (type.matches("\\.(jpg|jpeg|png|gif|webp|heic|heif|bmp|mp4|mov|m4v|mpeg|mpg|3gp|webm|mkv)")) sawMedia = true;
                                else sawDocument = true;
                            }
                            else sawDocument = true;
                        }
                    }
                    onlyMediaRequested = sawMedia && !sawDocument;
                }
                if (onlyMediaRequested) {
                    openNativeGallery();
                    return true;
                }
                try {
                    startActivityForResult(params.createIntent(), REQUEST_FILE);
                    return true;
                } catch (Exception e) {
                    if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
                    fileChooserCallback = null;
                    Toast.makeText(MainActivity.this, "Unable to open the selected file source.", Toast.LENGTH_LONG).show();
                    // The callback was already answered with null. Returning false tells the
                    // WebView that no chooser is showing.
                    return false;
                }
            }
            @Override public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> handleWebPermissionRequest(request));
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                if (pendingWebPermission == request) pendingWebPermission = null;
            }
            // Returning false means no popup window is ever created. The link under the last touch
            // is routed instead; if the hit test gives no URL, the request is dropped.
            @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView.HitTestResult h = view.getHitTestResult();
                String url = h == null ? null : h.getExtra();
                if (url != null) routeUrl(url);
                return false;
            }
        });
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> downloadFile(url, contentDisposition, mimeType));
        boolean restored = false;
        if (saved != null) {
            String savedUrl = saved.getString("mmg_last_url");
            // A saved URL is accepted only if it is first-party.
            if (savedUrl != null && savedUrl.startsWith(SITE)) lastKnownUrl = savedUrl;
            Bundle state = saved.getBundle("mmg_webview_state");
            if (state != null) { try { restored = webView.restoreState(state) != null; } catch (Exception ignored) {} }
        }
        // Loads the last URL only when no WebView state could be restored.
        if (!restored) webView.loadUrl(lastKnownUrl);
    }

    /**
     * Returns true when the WebView must not load the URL itself, and false to load it in place.
     * Only https URLs on the two site hosts stay in the app; /logout is always diverted through
     * push-token unregistration first.
     */
    private boolean routeUrl(String raw) {
        if (raw == null || raw.trim().isEmpty()) return true;
        Uri u = Uri.parse(raw);
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
        if ("https".equals(scheme) && (host.equals("heartline.example") || host.equals("www.heartline.example"))) {
            String path = u.getEncodedPath() == null ? "" : u.getEncodedPath();
            if ("/logout".equals(path)) {
                // Unregister this device while the session is still valid,
                // then load the logout page.
                if (logoutInProgress) return false;
                unregisterPushTokenThenLogout(raw);
                return true;
            }
            return false; // keep in-app
        }
        if ("http".equals(scheme) && (host.equals("heartline.example") || host.equals("www.heartline.example"))) {
            webView.loadUrl(SITE + (u.getEncodedPath()==null?"/":u.getEncodedPath()) + (u.getEncodedQuery()!=null?"?"+u.getEncodedQuery():""));
            return true;
        }
        // These schemes are consumed and never loaded or handed to another app.
        if ("about".equals(scheme) || "javascript".equals(scheme) || "data".equals(scheme)) return true;
        try {
            if ("intent".equals(scheme)) {
                // intent: URIs get the BROWSABLE category, and their explicit component and
                // selector are removed. The activity starts only if something still resolves;
                // otherwise the link is swallowed.
                Intent it = Intent.parseUri(raw, Intent.URI_INTENT_SCHEME);
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                it.setComponent(null);
                it.setSelector(null);
                if (it.resolveActivity(getPackageManager()) != null) startActivity(it);
            } else {
                // Every other scheme goes to the system; if no app handles it, the link is
                // dropped.
                startActivity(new Intent(Intent.ACTION_VIEW, u));
            }
        } catch (Exception ignored) {}
        return true;
    }

    private void installNativeWebEnhancements() {
        String js = "(function(){"
                + "document.documentElement.style.webkitTextSizeAdjust='100%';"
                + "document.querySelectorAll('a[target=_blank]').forEach(function(a){a.addEventListener('click',function(e){var u=a.href;if(u){e.preventDefault();if(new URL(u).hostname.endsWith('heartline.example'))location.href=u;else MatchmakerNative.openExternal(u);}});});"
                + "window.open=function(u){if(u){if(new URL(u,location.href).hostname.endsWith('heartline.example'))location.href=u;else MatchmakerNative.openExternal(new URL(u,location.href).href);}return null;};"
                + "if(!navigator.share){navigator.share=function(d){MatchmakerNative.share((d&&d.title)||'HEARTLINE',(d&&d.text)||'',(d&&d.url)||location.href);return Promise.resolve();};}"
                + "})();";
        webView.evaluateJavascript(js, null);
    }

    private void syncWebCookies() {
        try {
            CookieManager webCm = CookieManager.getInstance();
            for (String host : new String[]{"www.heartline.example", "heartline.example"}) {
                String value = webCm.getCookie("https://" + host + "/");
                if (value == null || value.isEmpty()) continue;
                HttpUrl url = HttpUrl.get("https://" + host + "/");
                List<Cookie> parsed = new ArrayList<>();
                // The WebView cookie header is split into name=value pairs and parsed against the
                // host. This copies the web session into the OkHttp cookie jar used for API calls.
                for (String part : value.split(";\\s*")) {
                    Cookie c = Cookie.parse(url, part);
                    if (c != null) parsed.add(c);
                }
                if (!parsed.isEmpty()) cookieJar.saveFromResponse(url, parsed);
            }
        } catch (Exception e) { Log.w("MMG_WEB", "Cookie sync skipped", e); }
    }

    private void registerPushToken() {
        // The cookies are synced first so the registration request carries the current session.
        syncWebCookies();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                NativePushTokenManager.register(this, task.getResult());
                ChatNotificationManager.syncPending(this);
            } else {
                Log.w("MMG_PUSH", "Unable to retrieve FCM token", task.getException());
            }
        });
    }

    private void unregisterPushTokenThenLogout(String logoutUrl) {
        logoutInProgress = true;
        syncWebCookies();
        // Prefers the registered token, then a pending one, then "".
        String registeredToken = getSharedPreferences("mmg", MODE_PRIVATE)
                .getString("fcm_token", getSharedPreferences("mmg", MODE_PRIVATE).getString("pending_fcm_token", ""));
        // Wait for the unregister call before loading the logout page.
        NativePushTokenManager.unregister(this, registeredToken, () -> runOnUiThread(() -> {
            if (webView != null) webView.loadUrl(logoutUrl);
            else logoutInProgress = false;
        }));
    }

    private void handleWebPermissionRequest(PermissionRequest request) {
        List<String> needed = new ArrayList<>();
        for (String r : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.RECORD_AUDIO);
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.CAMERA);
        }
        // When no OS permission is missing, every requested resource is granted, including ones
        // other than camera and microphone.
        if (needed.isEmpty()) request.grant(request.getResources());
        else {
            pendingWebPermission = request;
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), REQUEST_MEDIA_PERMISSIONS);
        }
    }

    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The pending web request is either granted or denied, then cleared, so it is answered at
        // most once. An interrupted request arrives with no results and counts as denied.
        if (requestCode == REQUEST_MEDIA_PERMISSIONS && pendingWebPermission != null) {
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) if (result != PackageManager.PERMISSION_GRANTED) allGranted = false;
            if (allGranted) pendingWebPermission.grant(pendingWebPermission.getResources());
            else pendingWebPermission.deny();
            pendingWebPermission = null;
        }
    }

    private Uri pendingCameraPhotoUri;
    private Uri pendingCameraVideoUri;
    private volatile boolean forceNativeCameraNextChooser;
    private volatile boolean forceNativeGalleryNextChooser;

    private void openNativeCamera() {
        try {
            // Both MediaStore rows are created before the chooser opens, because the user may pick
            // either capture. onActivityResult deletes whichever row is not returned.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            ContentValues photoValues = new ContentValues();
            photoValues.put(MediaStore.Images.Media.DISPLAY_NAME, "MMG_" + timestamp + ".jpg");
            photoValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            pendingCameraPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoValues);
            ContentValues videoValues = new ContentValues();
            videoValues.put(MediaStore.Video.Media.DISPLAY_NAME, "MMG_" + timestamp + ".mp4");
            videoValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            pendingCameraVideoUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoValues);

            Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (pendingCameraPhotoUri != null) {
                photo.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraPhotoUri);
                photo.setClipData(ClipData.newRawUri("MMGChat camera photo", pendingCameraPhotoUri));
                photo.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                grantCameraUriAccess(photo, pendingCameraPhotoUri);
            }
            Intent video = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Low quality and a 20 MB size limit; the output URI lets the result
            // resolve to a real file.
            video.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            // 20 L * 1024 * 1024 = 20,971,520 bytes.
            video.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 20L * 1024L * 1024L);
            if (pendingCameraVideoUri != null) {
                video.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraVideoUri);
                video.setClipData(ClipData.newRawUri("MMGChat camera video", pendingCameraVideoUri));
                video.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                grantCameraUriAccess(video, pendingCameraVideoUri);
            }
            Intent chooser = Intent.createChooser(photo, "Take a photo or record a video");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{video});
            startActivityForResult(chooser, REQUEST_FILE);
        } catch (Exception e) {
            if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = null;
            Toast.makeText(this, "Unable to open the phone camera.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every package that can handle the capture intent gets read and write access to the output
     * URI, in addition to the flags on the intent.
     */
    private void grantCameraUriAccess(Intent captureIntent, Uri outputUri) {
        try {
            for (android.content.pm.ResolveInfo handler :
                    getPackageManager().queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                if (handler.activityInfo != null) {
                    grantUriPermission(
                            handler.activityInfo.packageName,
                            outputUri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        } catch (Exception ignored) {}
    }

    private void openNativeGallery() {
        Intent picker;
        if (Build.VERSION.SDK_INT >= 33) {
            picker = new Intent(MediaStore.ACTION_PICK_IMAGES);
            picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // The selection limit of 30 is set only on API 34 and above.
            try { if (Build.VERSION.SDK_INT >= 34) picker.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 30); } catch (Exception ignored) {}
        } else {
            picker = new Intent(Intent.ACTION_GET_CONTENT);
            picker.setType("*/*");
            picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            picker.addCategory(Intent.CATEGORY_OPENABLE);
            picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        try {
            startActivityForResult(picker, REQUEST_FILE);
        } catch (android.content.ActivityNotFoundException | SecurityException e) {
            // Fallback for devices where the API 33 photo picker is missing or refused; it uses a
            // GET_CONTENT chooser limited to images and videos.
            try {
                Intent fallback = new Intent(Intent.ACTION_GET_CONTENT);
                fallback.setType("*/*");
                fallback.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                fallback.addCategory(Intent.CATEGORY_OPENABLE);
                fallback.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(Intent.createChooser(fallback, "Select photos or videos"), REQUEST_FILE);
            } catch (Exception fallbackFailure) {
                if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = null;
                Toast.makeText(this, "Unable to open the phone's photo picker.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void downloadFile(String url, String disposition, String mimeType) {
        try {
            String filename = URLUtil.guessFileName(url, disposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            String cookie = CookieManager.getInstance().getCookie(url);
            // DownloadManager runs outside the WebView and does not see its cookies. The WebView
            // cookie for this URL is copied into the request so that authenticated downloads work.
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            request.setTitle(filename);
            request.setDescription("Downloading from HEARTLINE.EXAMPLE");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String normalizedMime = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
            // Images go to Pictures, videos to Movies and everything else to Downloads. A null
            // MIME type counts as a document.
            String destination = normalizedMime.startsWith("image/") ? Environment.DIRECTORY_PICTURES
                    : normalizedMime.startsWith("video/") ? Environment.DIRECTORY_MOVIES
                    : Environment.DIRECTORY_DOWNLOADS;
            request.setDestinationInExternalPublicDir(destination, filename);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            boolean mediaDownload = normalizedMime.startsWith("image/") || normalizedMime.startsWith("video/");
            Toast.makeText(this, mediaDownload
                            ? "Download started. The media will appear in your device gallery."
                            : "Download started. Check your Downloads folder in the file manager.",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Download could not be started.", Toast.LENGTH_LONG).show();
        }
    }

    // Downloads a trusted HTTPS chat attachment with DownloadManager and opens it
    // with a chooser once the download-complete broadcast arrives.
    private void downloadAndOpenAttachment(final String url, final String mimeType) {
        try {
            Uri cookieOrigin = Uri.parse(url);
            if (!"https".equalsIgnoreCase(cookieOrigin.getScheme()) ||
                (!"www.heartline.example".equalsIgnoreCase(cookieOrigin.getHost()) && !"heartline.example".equalsIgnoreCase(cookieOrigin.getHost()))) {
                Toast.makeText(this, "This attachment link is not trusted.", Toast.LENGTH_LONG).show();
                return;
            }
            String filename = URLUtil.guessFileName(url, null, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(cookieOrigin);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            request.setTitle(filename);
            request.setDescription("Downloading attachment before opening");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String normalizedMime = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
            String destination = normalizedMime.startsWith("image/") ? Environment.DIRECTORY_PICTURES
                    : normalizedMime.startsWith("video/") ? Environment.DIRECTORY_MOVIES
                    : Environment.DIRECTORY_DOWNLOADS;
            request.setDestinationInExternalPublicDir(destination, filename);
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // Only the latest attachment is opened on completion. Starting a second download
            // before the first finishes replaces the id, and the first completion is ignored.
            pendingOpenDownloadId = manager.enqueue(request);
            pendingOpenMimeType = mimeType;
            // The receiver is registered once for the activity's lifetime and unregistered in
            // onDestroy.
            if (attachmentDownloadReceiver == null) {
                attachmentDownloadReceiver = new BroadcastReceiver() {
                    @Override public void onReceive(Context context, Intent completion) {
                        long id = completion.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                        if (id != pendingOpenDownloadId) return;
                        try {
                            Uri saved = manager.getUriForDownloadedFile(id);
                            if (saved == null) throw new IllegalStateException("Downloaded file unavailable");
                            String resolvedMime = pendingOpenMimeType != null && !pendingOpenMimeType.trim().isEmpty() ? pendingOpenMimeType : getContentResolver().getType(saved);
                            Intent open = new Intent(Intent.ACTION_VIEW);
                            open.setDataAndType(saved, resolvedMime != null && !resolvedMime.isEmpty() ? resolvedMime : "*/*");
                            open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(open, "Open downloaded attachment with"));
                            // The id is reset only after a viewer chooser has started. On failure
                            // it stays set, and only the toast is shown.
                            pendingOpenDownloadId = -1L;
                        } catch (Exception e) {
                            Toast.makeText(MainActivity.this, "Download finished, but no compatible viewer could open the file. Check Downloads.", Toast.LENGTH_LONG).show();
                        }
                    }
                };
                IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                if (Build.VERSION.SDK_INT >= 33) registerReceiver(attachmentDownloadReceiver, filter, RECEIVER_NOT_EXPORTED);
                else registerReceiver(attachmentDownloadReceiver, filter);
            }
            Toast.makeText(this, "Downloading attachment, then opening it…", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Could not download this attachment. Check your connection.", Toast.LENGTH_LONG).show();
        }
    }

    private File getMmgMediaDirectory() {
        File directory = new File(getFilesDir(), "mmg-media");
        if (!directory.exists()) directory.mkdirs();
        return directory;
    }

    private String safeMediaName(String sourceName) {
        String cleaned = sourceName == null ? "attachment" : sourceName.trim();
        // Path separators and other characters not allowed in file names become "_", so the name
        // cannot leave mmg-media.
        cleaned = cleaned.replaceAll("[\\/:*?\"<>|]", "_");
        // Null, blank, "." and ".." all fall back to "attachment".
        if (cleaned.isEmpty() || cleaned.equals(".") || cleaned.equals("..")) cleaned = "attachment";
        // Overlong names keep their last 150 characters so the extension survives. For example, a
        // 200-character name keeps characters 50 to 199.
        if (cleaned.length() > 150) cleaned = cleaned.substring(cleaned.length() - 150);
        return cleaned;
    }

    private void saveChatMedia(final String url, final String requestedName, final String mimeType) {
        final String fileName = safeMediaName(requestedName);
        try {
            Uri source = Uri.parse(url);
            if (!"https".equalsIgnoreCase(source.getScheme()) ||
                    (!"www.heartline.example".equalsIgnoreCase(source.getHost()) && !"heartline.example".equalsIgnoreCase(source.getHost()))) {
                Toast.makeText(this, "This attachment link is not trusted.", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception invalidUri) {
            Toast.makeText(this, "Invalid attachment link.", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, "Saving to HEARTLINE media…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            File directory = getMmgMediaDirectory();
            File destination = new File(directory, fileName);
            // The download goes to "<name>.part" and is renamed only once complete. A partial file
            // is therefore never visible under the final name that isChatAttachmentSaved and
            // openSavedChatMedia check.
            File temporary = new File(directory, fileName + ".part");
            try {
                Request.Builder request = new Request.Builder().url(url).get();
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) request.header("Cookie", cookie);
                // The request uses the OkHttp client and also forwards the WebView cookie for this
                // URL.
                try (Response response = http.newCall(request.build()).execute();
                     InputStream input = response.body() == null ? null : response.body().byteStream();
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    if (!response.isSuccessful() || input == null) throw new IOException("Download failed");
                    byte[] buffer = new byte[32 * 1024];
                    long total = 0L;
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        total += count;
                        // The limit is 250 MB (262,144,000 bytes). It is checked before each
                        // write, so the .part file never grows past that. Throwing here takes the
                        // catch path, which deletes the .part file.
                        if (total > 250L * 1024L * 1024L) throw new IOException("File exceeds 250 MB");
                        output.write(buffer, 0, count);
                    }
                    // The data is flushed to disk before the rename publishes the file.
                    output.getFD().sync();
                }
                // An earlier save with the same sanitized name is replaced.
                if (destination.exists()) destination.delete();
                if (!temporary.renameTo(destination)) throw new IOException("Could not store attachment");
                runOnUiThread(() -> {
                    if (webView != null) webView.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('mmg-media-saved',{detail:{name:" + JSONObject.quote(fileName) +
                                    ",mime:" + JSONObject.quote(mimeType == null ? "application/octet-stream" : mimeType) + "}}));", null);
                    Toast.makeText(this, "Saved in HEARTLINE media.", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception error) {
                temporary.delete();
                runOnUiThread(() -> Toast.makeText(this, "Could not save this attachment. Check your connection and try again.", Toast.LENGTH_LONG).show());
            }
        }, "mmg-media-save").start();
    }

    private boolean openSavedChatMedia(String requestedName, String mimeType) {
        String fileName = safeMediaName(requestedName);
        File saved = new File(getMmgMediaDirectory(), fileName);
        if (!saved.isFile()) {
            Toast.makeText(this, "This file is no longer available in app media storage. Please ask the sender to resend it.", Toast.LENGTH_LONG).show();
            return false;
        }
        try {
            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws and the no-viewer toast is shown.
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", saved);
            Intent open = new Intent(Intent.ACTION_VIEW);
            open.setDataAndType(contentUri, mimeType != null && !mimeType.isEmpty() ? mimeType : "*/*");
            open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(open, "Open attachment with"));
            return true;
        } catch (Exception noViewer) {
            Toast.makeText(this, "No compatible app is installed to open this file.", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private WebResourceResponse interceptSharedFile(Uri requestUri) {
        String path = requestUri == null ? null : requestUri.getPath();
        if (requestUri == null || !"appassets.androidplatform.net".equalsIgnoreCase(requestUri.getHost()) || path == null || !path.startsWith("/shared/")) return null;
        String id = requestUri.getLastPathSegment();
        if (id == null || !id.matches("[A-Fa-f0-9-]{20,40}")) return null;
        try {
            File shared = new File(new File(getCacheDir(), "mmg-shares"), id);
            // A missing file gets an empty 404 instead of null. A null return would let the
            // request go to the network for a host that exists only inside the app.
            if (!shared.isFile()) return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", java.util.Collections.singletonMap("Access-Control-Allow-Origin", "*"), new java.io.ByteArrayInputStream(new byte[0]));
            String mime = getContentResolver().getType(Uri.fromFile(shared));
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Cache-Control", "no-store");
            headers.put("Content-Disposition", "inline");
            // The FileInputStream is handed to the WebView, which reads and closes it.
            return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, null, 200, "OK", headers, new java.io.FileInputStream(shared));
        } catch (Exception ignored) { return null; }
    }

    private void deliverPendingShare() {
        // Returns when there is no WebView, or when both the text and the file payload are empty.
        if (webView == null || (pendingShareText == null || pendingShareText.isEmpty()) && (pendingSharePayload == null || pendingSharePayload.isEmpty())) return;
        // Leave the payload stored; the page fetches it through the native bridge.
        webView.evaluateJavascript("try{window.dispatchEvent(new Event('mmg-incoming-share'));}catch(e){}", null);
    }

    private JSONArray readSharedUris(Intent source) {
        JSONArray descriptors = new JSONArray();
        ArrayList<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(source.getAction())) {
            Uri one = source.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) uris.add(one);
        } else {
            ArrayList<Uri> many = source.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) uris.addAll(many);
            // ClipData is read only when EXTRA_STREAM produced no URIs, and never for ACTION_SEND.
            if (uris.isEmpty() && source.getClipData() != null) {
                for (int i = 0; i < source.getClipData().getItemCount(); i++) if (source.getClipData().getItemAt(i).getUri() != null) uris.add(source.getClipData().getItemAt(i).getUri());
            }
        }
        File directory = new File(getCacheDir(), "mmg-shares");
        if (!directory.exists()) directory.mkdirs();
        for (Uri uri : uris) {
            String shareId = UUID.randomUUID().toString();
            File out = new File(directory, shareId);
            try (InputStream input = getContentResolver().openInputStream(uri); FileOutputStream output = new FileOutputStream(out)) {
                if (input == null) continue;
                byte[] buffer = new byte[8192];
                long total = 0;
                int count;
                while ((count = input.read(buffer)) > 0) {
                    total += count;
                    // The copy stops at 100 MB (104,857,600 bytes). The catch below deletes the
                    // partial file, and that item is left out of the returned list.
                    if (total > 100L * 1024L * 1024L) throw new IOException("Shared file exceeds 100 MB");
                    output.write(buffer, 0, count);
                }
                String name = "shared-file";
                String mime = getContentResolver().getType(uri);
                try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex >= 0 && cursor.getString(nameIndex) != null) name = cursor.getString(nameIndex);
                    }
                }
                JSONObject descriptor = new JSONObject();
                descriptor.put("name", name);
                descriptor.put("type", mime == null ? "application/octet-stream" : mime);
                // The page reads the file back from this URL. interceptSharedFile serves it from
                // the mmg-shares cache by the same UUID.
                descriptor.put("url", "https://appassets.androidplatform.net/shared/" + shareId);
                descriptor.put("size", out.length());
                descriptors.put(descriptor);
            } catch (Exception copyFailure) {
                if (out.exists()) out.delete();
                Log.w("MMGShare", "Unable to stage shared attachment", copyFailure);
            }
        }
        // Keeps only the 40 most recently modified staged files. With 45 files, the 5 oldest are
        // deleted. Pruning runs after staging, so a single share of more than 40 files can delete
        // some of its own copies.
        File[] shares = directory.listFiles();
        if (shares != null && shares.length > 40) {
            java.util.Arrays.sort(shares, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (int i = 0; i < shares.length - 40; i++) shares[i].delete();
        }
        return descriptors;
    }

    private void handleLaunchIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text == null) text = intent.getStringExtra(Intent.EXTRA_TITLE);
            pendingShareText = text == null ? "" : text;
            pendingSharePayload = readSharedUris(intent).toString();
            // The payload waits in pendingShareText and pendingSharePayload until onPageFinished
            // calls deliverPendingShare.
            if (webView != null) webView.loadUrl(SITE + "/chats");
            // Prevent Android from retaining and replaying a share on activity recreation.
            intent.setAction(null);
            intent.removeExtra(Intent.EXTRA_TEXT);
            intent.removeExtra(Intent.EXTRA_STREAM);
            // "[]" means no file could be staged.
            if (pendingSharePayload.equals("[]") && pendingShareText.isEmpty()) Toast.makeText(this, "The shared item could not be read. Try sharing it again.", Toast.LENGTH_LONG).show();
            return;
        }
        Uri data = intent.getData();
        if (data != null && "calbelor".equals(data.getScheme()) && "reset-password".equals(data.getHost())) {
            String token = data.getQueryParameter("token");
            // The token is URL-encoded into the path, and a link without a token is ignored. The
            // data URI is cleared either way.
            if (token != null) webView.loadUrl(SITE + "/reset-password/" + Uri.encode(token));
            intent.setData(null);
        }
        if (intent.getBooleanExtra("calbelor_incoming_call", false)) {
            String callId = intent.getStringExtra("call_id");
            if (callId != null && !callId.isEmpty()) {
                Intent call = new Intent(this, CallActivity.class);
                call.putExtra("call_id", callId);
                call.putExtra("call_type", intent.getStringExtra("call_type") == null ? "audio" : intent.getStringExtra("call_type"));
                call.putExtra("peer_name", intent.getStringExtra("caller_name"));
                call.putExtra("is_caller", false);
                startActivity(call);
            }
            // Removing the flag stops a recreated activity from launching the call screen again.
            intent.removeExtra("calbelor_incoming_call");
            return;
        }
        String targetUrl = intent.getStringExtra("notification_url");
        if (targetUrl != null) {
            Uri target = Uri.parse(targetUrl);
            String host = target.getHost() == null ? "" : target.getHost().toLowerCase();
            // Only https URLs on the two site hosts are opened; the extra is removed whether or
            // not it was used.
            if ("https".equalsIgnoreCase(target.getScheme()) && (host.equals("heartline.example") || host.equals("www.heartline.example"))) webView.loadUrl(targetUrl);
            intent.removeExtra("notification_url");
        } else if (intent.hasExtra("conversation_id")) {
            webView.loadUrl(SITE + "/chats");
            intent.removeExtra("conversation_id");
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return this newer intent after recreation.
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    @Override public void onBackPressed() {
        if (webView != null && webView.canGoBack()) webView.goBack();
        else new AlertDialog.Builder(this).setTitle("Exit HEARTLINE?").setMessage("Would you like to close the app?")
                .setNegativeButton("Stay", (d,w)->d.dismiss()).setPositiveButton("Exit", (d,w)->finish()).show();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILE && fileChooserCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    // Multiple selections arrive in ClipData, which takes precedence over
                    // getData().
                    int n = data.getClipData().getItemCount(); results = new Uri[n];
                    for (int i=0;i<n;i++) results[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) results = new Uri[]{data.getData()};
            }
            // A capture that wrote to the supplied output Uri may return no data.
            // Prefer the video result, but only accept a Uri that actually has content.
            if (resultCode == RESULT_OK && (results == null || results.length == 0)) {
                Uri captured = null;
                if (pendingCameraVideoUri != null && uriHasContent(pendingCameraVideoUri)) captured = pendingCameraVideoUri;
                else if (pendingCameraPhotoUri != null && uriHasContent(pendingCameraPhotoUri)) captured = pendingCameraPhotoUri;
                if (captured != null) results = new Uri[]{captured};
            }
            // MediaStore rows are inserted before the camera opens; delete any
            // that were not returned as the result.
            if (pendingCameraPhotoUri != null && (results == null || !pendingCameraPhotoUri.equals(results.length > 0 ? results[0] : null))) {
                try { getContentResolver().delete(pendingCameraPhotoUri, null, null); } catch (Exception ignored) {}
            }
            if (pendingCameraVideoUri != null && (results == null || !pendingCameraVideoUri.equals(results.length > 0 ? results[0] : null))) {
                try { getContentResolver().delete(pendingCameraVideoUri, null, null); } catch (Exception ignored) {}
            }
            pendingCameraPhotoUri = null;
            pendingCameraVideoUri = null;
            // The callback is answered exactly once, with null on cancel, and then cleared.
            fileChooserCallback.onReceiveValue(results); fileChooserCallback = null;
        }
    }

    private boolean uriHasContent(Uri uri) {
        if (uri == null) return false;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.SIZE}, null, null, null);
            // A positive SIZE column is enough. A missing or zero size falls through to reading
            // one byte.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0) && cursor.getLong(0) > 0L) return true;
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        // Fall back to reading a single byte when the size is missing or zero.
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            return input != null && input.read() != -1;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // The WebView state and last URL let createWebView restore the page after recreation.
        if (webView != null) { Bundle webViewState = new Bundle(); try { webView.saveState(webViewState); out.putBundle("mmg_webview_state", webViewState); } catch(Exception ignored) {} }
        out.putString("mmg_last_url", lastKnownUrl);
        super.onSaveInstanceState(out);
    }

    @Override protected void onPause() {
        // Clearing the attempted flag lets the next resume check for updates again.
        activityInForeground = false;
        updateCheckAttemptedThisForeground = false;
        updateRetryHandler.removeCallbacks(updateRetry);
        unreadCounterHandler.removeCallbacks(unreadCounterRefresh);
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        activityInForeground = true;
        // Each resume starts a new session number, which invalidates update replies from earlier
        // sessions.
        foregroundSessionId++;
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
            scheduleForegroundPageRecovery();
        }
        refreshChatsUnreadCounter();
        unreadCounterHandler.removeCallbacks(unreadCounterRefresh);
        unreadCounterHandler.postDelayed(unreadCounterRefresh, 15_000L);
        checkForAppUpdate();
    }

    private void scheduleForegroundPageRecovery() {
        if (webView == null || resumeRecoveryPending || isFinishing() || isDestroyed()) return;
        resumeRecoveryPending = true;
        // Only one recovery is pending at a time. Repeated resumes within 2,800 ms reuse the same
        // check, and onDestroy removes it with all other messages on this handler.
        lifecycleRecoveryHandler.postDelayed(() -> {
            resumeRecoveryPending = false;
            if (webView == null || !activityInForeground || isFinishing() || isDestroyed()) return;
            // A progress of 0 or 100 counts as idle. Any value in between means a load is still
            // running after the 2.8 s wait, and the page is reloaded instead of being notified.
            if (pageLoaded && (progress == null || progress.getProgress() <= 0 || progress.getProgress() >= 100)) {
                // The page is loaded: tell it the app resumed instead of reloading,
                // which keeps the session and the current conversation.
                webView.evaluateJavascript(
                        "try{window.dispatchEvent(new Event('pageshow'));document.dispatchEvent(new Event('visibilitychange'));"
                      + "if(navigator.serviceWorker&&navigator.serviceWorker.controller){navigator.serviceWorker.controller.postMessage({type:'MMG_FOREGROUND_RESUME'});}}catch(e){}",
                        null);
                return;
            }
            // The page never finished loading: reload the last first-party page.
            Log.w("MMG_WEB", "Foreground recovery: WebView page remained incomplete; reloading current first-party page");
            // Falls back to the edition's home URL when the stored URL is not first-party.
            String target = lastKnownUrl != null && lastKnownUrl.startsWith(SITE)
                    ? lastKnownUrl : homeUrl();
            webView.stopLoading();
            webView.loadUrl(target);
        }, 2_800L);
    }

    @Override protected void onDestroy() {
        lifecycleRecoveryHandler.removeCallbacksAndMessages(null);
        unreadCounterHandler.removeCallbacks(unreadCounterRefresh);
        updateRetryHandler.removeCallbacks(updateRetry);
        if (attachmentDownloadReceiver != null) {
            try { unregisterReceiver(attachmentDownloadReceiver); } catch (Exception ignored) {}
            attachmentDownloadReceiver = null;
        }
        // A chooser still pending is answered with null before the WebView is destroyed.
        if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
        if (pendingWebPermission != null) pendingWebPermission.deny();
        // The bridge is removed and the WebView destroyed after loading about:blank, so no page
        // keeps running on the torn-down activity.
        if (webView != null) { webView.stopLoading(); webView.loadUrl("about:blank"); webView.removeJavascriptInterface("MatchmakerNative"); webView.destroy(); }
        super.onDestroy();
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, dp(17) = 46.75 + 0.5, which truncates to 47
     * px.
     */
    private int dp(int dp) { return (int)(dp * getResources().getDisplayMetrics().density + 0.5f); }

    public class NativeBridge {
        /**
         * Reads and clears the staged share in one step, so a second call returns "". It is
         * synchronized because JavaScript bridge calls arrive on a background thread.
         */
        @JavascriptInterface public synchronized String getPendingSharePayload() {
            if ((pendingShareText == null || pendingShareText.isEmpty()) && (pendingSharePayload == null || pendingSharePayload.isEmpty())) return "";
            try {
                JSONObject payload = new JSONObject();
                payload.put("text", pendingShareText == null ? "" : pendingShareText);
                // The staged file list is kept as a JSON string; an empty string yields an empty
                // "files" array.
                payload.put("files", pendingSharePayload == null || pendingSharePayload.isEmpty() ? new JSONArray() : new JSONArray(pendingSharePayload));
                pendingShareText = "";
                pendingSharePayload = "";
                return payload.toString();
            } catch (Exception e) { return ""; }
        }

        @JavascriptInterface public void deleteStagedSharedFile(String shareId) {
            // Uses the same id pattern as interceptSharedFile, so only files directly inside
            // mmg-shares can be deleted.
            if (shareId == null || !shareId.matches("[A-Fa-f0-9-]{20,40}")) return;
            File file = new File(new File(getCacheDir(), "mmg-shares"), shareId);
            try { if (file.isFile()) file.delete(); } catch (Exception ignored) {}
        }
        // Returns the saved theme override, or the system theme when there is none.
        @JavascriptInterface public String getSystemTheme() { return resolvePreferredTheme(); }
        /**
         * Only "dark" and "light" are accepted. An unselected theme is not saved, so the next call
         * to resolvePreferredTheme, for example on the next page start, goes back to the saved or
         * system theme.
         */
        @JavascriptInterface public void setTheme(String theme, boolean userSelected) {
            if (!"dark".equals(theme) && !"light".equals(theme)) return;
            if (userSelected) getSharedPreferences("mmg", MODE_PRIVATE).edit().putString("theme_override", theme).apply();
            runOnUiThread(() -> applyNativeAppearance(theme));
        }
        @JavascriptInterface public void prepareNativeGallery() { forceNativeGalleryNextChooser = true; }
        @JavascriptInterface public void prepareNativeCamera() { forceNativeCameraNextChooser = true; }
        @JavascriptInterface public void openExternalUrl(String url) { runOnUiThread(()-> routeUrl(url)); }
        @JavascriptInterface public void openChatFile(String url, String mimeType) { runOnUiThread(()-> downloadAndOpenAttachment(url, mimeType)); }
        @JavascriptInterface public void saveChatAttachment(String url, String fileName, String mimeType) {
            runOnUiThread(()-> saveChatMedia(url, fileName, mimeType));
        }
        @JavascriptInterface public boolean isChatAttachmentSaved(String fileName) {
            return new File(getMmgMediaDirectory(), safeMediaName(fileName)).isFile();
        }
        @JavascriptInterface public boolean openSavedChatAttachment(String fileName, String mimeType) {
            final boolean[] opened = new boolean[]{false};
            // The page's call arrives off the UI thread and waits there for the open's own result.
            CountDownLatch done = new CountDownLatch(1);
            runOnUiThread(() -> { opened[0] = openSavedChatMedia(fileName, mimeType); done.countDown(); });
            try { done.await(); } catch (InterruptedException e) { return false; }
            return opened[0];
        }
        @JavascriptInterface public void downloadChatAttachment(String url, String fileName) {
            runOnUiThread(()-> saveChatMedia(url, fileName, "application/octet-stream"));
        }
        @JavascriptInterface public void openExternal(String url) { runOnUiThread(()-> routeUrl(url)); }
        @JavascriptInterface public void share(String title, String text, String url) {
            runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, title == null ? "HEARTLINE" : title);
                intent.putExtra(Intent.EXTRA_TEXT, (text == null ? "" : text) + (url == null ? "" : "\n" + url));
                startActivity(Intent.createChooser(intent, "Share HEARTLINE"));
            });
        }
        @JavascriptInterface public void toast(String text) { runOnUiThread(()-> Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show()); }
        @JavascriptInterface public void showLocalNotification(String title, String body, String url) {
            runOnUiThread(() -> {
                String target = url == null ? "/chats" : url;
                String conversationId = Uri.parse(target).getLastPathSegment();
                // The last path segment is used as the conversation id only when it is all digits.
                // For example, "/message/42" gives "42", and "/chats" gives "0".
                if (conversationId == null || !conversationId.matches("\\d+")) conversationId = "0";
                ChatNotificationManager.show(MainActivity.this,
                        title == null ? "HEARTLINE message sent" : title,
                        body == null ? "Your offline message has been sent." : body,
                        "offline-" + System.currentTimeMillis(),
                        conversationId, target, null);
            });
        }
        @JavascriptInterface public String getActiveNativeCallId() {
            return getSharedPreferences("active_call", MODE_PRIVATE).getString("call_id", "");
        }
        @JavascriptInterface public void controlActiveCall(String action) {
            // A missing or empty call id means no call is active, so nothing is sent.
            String activeCallId = getSharedPreferences("active_call", MODE_PRIVATE).getString("call_id", null);
            if (activeCallId == null || activeCallId.isEmpty()) return;
            // "end" ends the call; any other action toggles the speaker.
            String intentAction = "end".equals(action) ? CallNotificationActionReceiver.ACTION_END_CALL
                    : CallNotificationActionReceiver.ACTION_TOGGLE_SPEAKER;
            Intent callIntent = new Intent(MainActivity.this, CallNotificationActionReceiver.class)
                    .setAction(intentAction).putExtra("call_id", activeCallId);
            sendBroadcast(callIntent);
        }
        @JavascriptInterface public void startNativeCall(String peerId, String callType, String peerName) {
            runOnUiThread(() -> {
                // Only a digits-only peer id other than "0" starts an outgoing call.
                if (peerId == null || !peerId.matches("\\d+") || "0".equals(peerId)) return;
                Intent intent = new Intent(MainActivity.this, CallActivity.class);
                intent.putExtra("call_id", "");
                intent.putExtra("call_type", "video".equals(callType) ? "video" : "audio");
                intent.putExtra("peer_name", peerName);
                intent.putExtra("is_caller", true);
                intent.putExtra("pending_outgoing_call", true);
                intent.putExtra("peer_id", peerId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            });
        }
        @JavascriptInterface public void openNativeCall(String callId, String callType, String peerName, boolean isCaller, boolean autoAccept, String peerId) {
            runOnUiThread(() -> {
                // A blank call id opens nothing.
                if (callId == null || callId.trim().isEmpty()) return;
                Intent intent = new Intent(MainActivity.this, CallActivity.class);
                intent.putExtra("call_id", callId);
                intent.putExtra("call_type", "video".equals(callType) ? "video" : "audio");
                intent.putExtra("peer_name", peerName);
                intent.putExtra("is_caller", isCaller);
                intent.putExtra("auto_accept_call", autoAccept);
                intent.putExtra("peer_id", peerId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            });
        }
    }
}
