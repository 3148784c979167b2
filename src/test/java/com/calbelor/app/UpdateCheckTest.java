package com.calbelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The update check on resume against the release that the site announces. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Before public void startSite() throws Exception { Site.start(); }

    @After public void restoreRelease() throws Exception {
        Files.copy(Site.STUBS.resolve("app-version.properties"), Site.DIR.resolve("app-version.properties"), StandardCopyOption.REPLACE_EXISTING);
    }

    private void announce(int versionCode, String downloadUrl) throws Exception {
        Files.writeString(Site.DIR.resolve("app-version.properties"),
                "available=true\nlite_available=true\nversion_code=" + versionCode + "\napp_version=9.0\ndownload_url=" + downloadUrl + "\n");
    }

    private static String title(AlertDialog dialog) {
        return dialog == null ? "" : String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getTitle());
    }

    private static AlertDialog updateDialog() throws Exception {
        return Site.dialog("MMGChat update available");
    }

    @After public void quiet() throws Exception { Site.quiet(); }

    @Test public void newerReleaseOffersTheDownloadPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = updateDialog();
        assertEquals(true, org.robolectric.Shadows.shadowOf(dialog).getMessage().toString().contains("8.8 (version code 94)"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Site.HOME + "/download-app", Site.loaded(activity));
    }

    @Test public void releaseAtOrBelowThisVersionShowsNothing() throws Exception {
        announce(93, "/download-app");
        Robolectric.buildActivity(MainActivity.class).setup();
        Site.settle();
        assertNotEquals("MMGChat update available", title((AlertDialog) ShadowAlertDialog.getLatestDialog()));
    }

    @Test public void downloadOffTheSiteOpensTheSitesOwnPage() throws Exception {
        announce(120, "https://downloads.example.net/app.apk");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Site.HOME + "/download-app", Site.loaded(activity));
    }
}
