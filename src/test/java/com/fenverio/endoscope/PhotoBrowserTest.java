/*
 * Tests the photo selector over the Android media store. media writes a zero-filled file under
 * AppContext.APP_BASE_PATH, and mediaRow adds the matching row to the Robolectric media provider,
 * so folder and store agree. KeptCursors replaces the whole media store for one test: it answers
 * every query with an empty cursor and keeps each one, so the test can check that AlbumController
 * closed all of them. The second test builds albums from two photos and one recording, then checks
 * the album counts, the grid size, the video placeholder and the viewer intent that a video cell
 * starts.
 */
package com.fenverio.endoscope;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenverio.endoscope.widget.photoselector.controller.AlbumController;
import com.fenverio.endoscope.widget.photoselector.ui.PhotoSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo browser over the camera folders and the media store. */
@RunWith(RobolectricTestRunner.class)
public class PhotoBrowserTest {

    /** A file in the app's folder, and its media row. */
    private static void media(Uri table, String folder, String name, int size) throws Exception {
        // The file holds size zero bytes, and the same size goes into its row, so a check of the
        // file against its row sees the same length.
        Files.write(new File(AppContext.APP_BASE_PATH + folder, name).toPath(), new byte[size]);
        mediaRow(table, folder, name, size);
    }

    /** The media row of a file in the app's folder, as the host's media scanner adds it. */
    static void mediaRow(Uri table, String folder, String name, long size) {
        ContentValues row = new ContentValues();
        // The relative path takes the form "DCIM/<folder>/", for example "DCIM/snap/" for the
        // photos.
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/" + folder + "/");
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.SIZE, size);
        ContentResolver resolver = AppContext.getInstance().getContentResolver();
        Uri uri = resolver.insert(table, row);
        // The bucket name is written by a second update on the uri the insert returned, after the
        // row exists.
        ContentValues bucket = new ContentValues();
        bucket.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder);
        resolver.update(uri, bucket, null, null);
    }

    /** A media store that keeps each cursor it hands out, empty. */
    public static class KeptCursors extends ContentProvider {
        /**
         * Static, so the test can read the cursors without a handle to the provider instance that
         * Robolectric creates.
         */
        static final List<Cursor> cursors = new ArrayList<Cursor>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A MatrixCursor with the requested columns and no rows, so each album query sees an
            // empty store.
            Cursor cursor = new MatrixCursor(projection);
            cursors.add(cursor);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void everyAlbumQueryClosesItsCursors() {
        // Registers KeptCursors under MediaStore.AUTHORITY, so every media query AlbumController
        // makes in this test lands in it.
        Robolectric.setupContentProvider(KeptCursors.class, MediaStore.AUTHORITY);
        AlbumController albums = new AlbumController(AppContext.getInstance());
        albums.getCurrent();
        albums.getAlbums();
        albums.getAlbum("record");
        albums.getAlbum("snap");
        // The four calls make five queries between them, and each cursor must be closed by the
        // time its call has returned.
        assertEquals(5, KeptCursors.cursors.size());
        for (Cursor cursor : KeptCursors.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void albumsWithCountsAndAGridCellPerFileWithTheVideoPlaceholder() throws Exception {
        // Two photos go in the snap folder and one video in the record folder.
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "snap", "20261218_100000.png", 20000);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "snap", "20261218_100001.png", 20000);
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "record", "20261218_100002.avi", 30000);

        Activity activity = Robolectric.buildActivity(PhotoSelectorActivity.class).setup().get();
        // 200 ms lets the album loading finish before the labels are read.
        Host.run(200);
        assertTrue(Host.texts(activity).contains("Photos (2)"));
        assertTrue(Host.texts(activity).contains("Recordings (1)"));
        // An album with no files is still listed, with a count of 0.
        assertTrue(Host.texts(activity).contains("Batch photos (0)"));
        GridView grid = (GridView) activity.findViewById(R.id.gv_photos);
        // The album shown first holds the two photos, one grid cell each.
        assertEquals(2, grid.getAdapter().getCount());

        ListView albums = (ListView) activity.findViewById(R.id.lv_albums);
        // Row 1 is the album with the one recording, so the grid then has a single cell.
        albums.performItemClick(albums.getChildAt(1), 1, 1);
        Host.run(200);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getChildAt(0);
        ImageView photo = (ImageView) cell.findViewById(R.id.iv_photo_lpsi);
        // The cell's image is set off the main flow, so the test polls up to 3000 ms for a
        // drawable.
        assertTrue(Host.until(() -> photo.getDrawable() != null, 3000));
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) photo.getDrawable()).getBitmap();
        // the video placeholder, 96 pixels square; no thumbnail could be made
        assertEquals(96, b.getWidth());
        // Video cells show their title label, here the text "Video".
        assertEquals(View.VISIBLE, cell.findViewById(R.id.tv_photo_title).getVisibility());
        assertTrue(Host.texts(activity).contains("Video"));

        grid.performItemClick(cell, 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
    }
}
