/*
 * Robolectric tests that launch the app through the package manager's launch intent, the way a
 * launcher does, and check what the first WebView loads. With no stored page, the app opens the
 * home URL and shows the bottom-bar labels. A URL stored as last_page_url in the "mmg" preferences
 * is loaded instead. The find helper is shared with NativeGalleryTest.
 */
package com.calbelor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Launch from the manifest's launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    private Activity launch() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    /**
     * Walks the tree depth-first and checks each view before its children, so results follow
     * on-screen tree order. The root itself is included if it matches.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    @After public void quiet() throws Exception { Site.quiet(); }

    @Test public void freshInstallOpensTheEditionsHomeWithItsBottomBar() throws Exception {
        Activity activity = launch();
        View root = activity.getWindow().getDecorView();
        // Only the first WebView in the tree is checked.
        assertEquals("https://www.heartline.example/?mmgchat=1", shadowOf(find(root, WebView.class).get(0)).getLastLoadedUrl());
        List<String> labels = new ArrayList<>();
        for (TextView text : find(root, TextView.class)) labels.add(text.getText().toString());
        // Only checks that these four labels appear among the texts; their order and any other
        // labels are not checked.
        assertEquals(true, labels.containsAll(List.of("Chats", "Favourites", "Browse", "Home")));
    }

    @Test public void storedLastPageIsOpenedAgain() throws Exception {
        // The stored page is read at launch and loaded instead of the home URL.
        context.getSharedPreferences("mmg", Context.MODE_PRIVATE).edit().putString("last_page_url", "https://www.heartline.example/message/7").apply();
        Activity activity = launch();
        assertEquals("https://www.heartline.example/message/7", shadowOf(find(activity.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl());
    }
}
