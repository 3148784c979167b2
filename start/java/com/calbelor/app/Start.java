/*
 * Drives one launch end to end: Site is started and signed in before any activity exists, the
 * launcher activity is built and set up, Site.finishPage and four Site.settle passes run, and only
 * then are the page, badge, latest dialog and screen image read from that one activity.
 */
package com.calbelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The start, not a test: runs the stand-in site, then launches the app under Robolectric as
 * Android's launcher would, signed in as seeded member -Dmember (1 unless given) the way the
 * site's login leaves it, and prints what the app shows; a picture of the screen goes to
 * target/start.png. Run it with `mvn -B test -Dtest=Start` (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {
    @SuppressWarnings("unchecked")
    @Test public void start() throws Exception {
        Site.start();
        Site.signIn(Integer.getInteger("member", 1));
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Resolves the launcher entry rather than naming a class; a package without one gives
        // null, and getComponent then throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached and laid out before they are searched and drawn.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName()), launcher).setup().get();
        Site.finishPage(activity, Site.loaded(activity));
        for (int i = 0; i < 4; i++) Site.settle();

        System.out.println("Page: " + Site.loaded(activity));
        // Stays "hidden" unless a visible TextView's content description ends with that suffix;
        // with several matches the last one found wins.
        String badge = "hidden";
        for (TextView text : LaunchTest.find(activity.getWindow().getDecorView(), TextView.class))
            if (text.getContentDescription() != null && text.getContentDescription().toString().endsWith("unread chat messages") && text.getVisibility() == View.VISIBLE)
                badge = text.getText().toString();
        System.out.println("Unread badge: " + badge);
        // Robolectric keeps the latest dialog even after it is dismissed, so each use below also
        // checks isShowing.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            // The dialog has its own window, so it is drawn onto the same canvas, shifted to the
            // centre: a 700-pixel-wide box on an 822-pixel-wide screen starts at x = 61.
            canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        Path out = Paths.get("target", "start.png");
        Files.createDirectories(out.getParent());
        // PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream png = new FileOutputStream(out.toFile())) { picture.compress(Bitmap.CompressFormat.PNG, 100, png); }
        System.out.println("Screen: " + out.toAbsolutePath());
    }
}
