package com.calbelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The in-app gallery over the device's media, played by a media provider of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class NativeGalleryTest {
    /** The device's media table: 35 rows, newest first, every fifth a video. */
    public static class DeviceMedia extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores selection, args and sort, so every query gets the same 35 rows. Each row fills
         * five columns in a fixed order, and MatrixCursor rejects a row whose length differs from
         * the projection's.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor rows = new MatrixCursor(projection);
            for (int id = 35; id >= 1; id--) {
                boolean video = id % 5 == 0;
                rows.addRow(new Object[]{id, video ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                        video ? "video/mp4" : "image/jpeg", 1700000000 + id, null});
            }
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private NativeGalleryActivity gallery;
    private GridView grid;

    @Before public void open() {
        // Registered under MediaStore's authority, so the gallery's MediaStore queries reach this
        // provider.
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        gallery = Robolectric.buildActivity(NativeGalleryActivity.class, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).setup().get();
        grid = LaunchTest.find(gallery.getWindow().getDecorView(), GridView.class).get(0);
    }

    /**
     * Builds a fresh view for the position with no recycled view and clicks it. This relies on the
     * adapter's view carrying the click handling.
     */
    private void tap(int position) { grid.getAdapter().getView(position, null, grid).performClick(); }

    /**
     * Matches the first TextView whose text starts with the prefix, in tree order. It throws
     * AssertionError if none matches.
     */
    private TextView button(String prefix) {
        for (TextView text : LaunchTest.find(gallery.getWindow().getDecorView(), TextView.class))
            if (text.getText().toString().startsWith(prefix)) return text;
        throw new AssertionError("no " + prefix);
    }

    /** The grid shows the rows newest first, so position 0 is row 35. */
    private Uri row(int position) { return Uri.parse(MediaStore.Files.getContentUri("external") + "/" + (35 - position)); }

    @After public void quiet() throws Exception { Site.quiet(); }

    @Test public void pickedMediaComeBackInGridOrder() {
        assertEquals(35, grid.getAdapter().getCount());
        // Tapping 5 before 0 still returns row 0 first, as the data URI and the first clip item,
        // with row 5 second. The result follows grid order, not tap order.
        tap(5);
        tap(0);
        button("Send").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        Intent result = shadowOf(gallery).getResultIntent();
        assertEquals(row(0), result.getData());
        assertEquals(2, result.getClipData().getItemCount());
        assertEquals(row(5), result.getClipData().getItemAt(1).getUri());
    }

    @Test public void onePickCarriesNoClipDataAndTheThirtyFirstIsRefused() {
        tap(3);
        button("Send").performClick();
        assertEquals(row(3), shadowOf(gallery).getResultIntent().getData());
        // A single pick is returned only as the data URI, with no ClipData.
        assertNull(shadowOf(gallery).getResultIntent().getClipData());

        // Opens a fresh gallery and replaces the gallery and grid fields, so the first selection
        // does not carry over.
        open();
        for (int position = 0; position < 31; position++) tap(position);
        // The counter text is read only after the main looper has run.
        ShadowLooper.idleMainLooper();
        assertEquals("30 selected", button("30 selected").getText().toString());
        button("Send").performClick();
        // The 31st tap is refused, so 30 items are sent.
        assertEquals(30, shadowOf(gallery).getResultIntent().getClipData().getItemCount());
    }

    @Test public void cancelReturnsNothing() {
        // Even with a row selected, Cancel returns RESULT_CANCELED with no result intent.
        tap(1);
        button("Cancel").performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
        assertNull(shadowOf(gallery).getResultIntent());
    }
}
