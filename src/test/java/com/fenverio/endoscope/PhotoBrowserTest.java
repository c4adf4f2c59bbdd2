package com.fenverio.endoscope;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenverio.endoscope.widget.photoselector.ui.PhotoSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: the photo browser over the camera folders and the media store. */
@RunWith(RobolectricTestRunner.class)
public class PhotoBrowserTest {

    /** A file in the app's folder, and its media row. */
    private static void media(Uri table, String folder, String name, int size) throws Exception {
        Files.write(new File(AppContext.APP_BASE_PATH + folder, name).toPath(), new byte[size]);
        mediaRow(table, folder, name, size);
    }

    /** The media row of a file in the app's folder, as the host's media scanner adds it. */
    static void mediaRow(Uri table, String folder, String name, long size) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/" + folder + "/");
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.SIZE, size);
        ContentResolver resolver = AppContext.getInstance().getContentResolver();
        Uri uri = resolver.insert(table, row);
        ContentValues bucket = new ContentValues();
        bucket.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder);
        resolver.update(uri, bucket, null, null);
    }

    @Test
    public void albumsWithCountsAndAGridCellPerFileWithTheVideoPlaceholder() throws Exception {
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "snap", "20261218_100000.png", 20000);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "snap", "20261218_100001.png", 20000);
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "record", "20261218_100002.avi", 30000);

        Activity activity = Robolectric.buildActivity(PhotoSelectorActivity.class).setup().get();
        Host.run(200);
        assertTrue(Host.texts(activity).contains("Photos (2)"));
        assertTrue(Host.texts(activity).contains("Recordings (1)"));
        assertTrue(Host.texts(activity).contains("Batch photos (0)"));
        GridView grid = (GridView) activity.findViewById(R.id.gv_photos);
        assertEquals(2, grid.getAdapter().getCount());

        ListView albums = (ListView) activity.findViewById(R.id.lv_albums);
        albums.performItemClick(albums.getChildAt(1), 1, 1);
        Host.run(200);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getChildAt(0);
        ImageView photo = (ImageView) cell.findViewById(R.id.iv_photo_lpsi);
        assertTrue(Host.until(() -> photo.getDrawable() != null, 3000));
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) photo.getDrawable()).getBitmap();
        // the video placeholder (0x7f020074), 96 pixels square; no thumbnail could be made
        assertEquals(96, b.getWidth());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.tv_photo_title).getVisibility());
        assertTrue(Host.texts(activity).contains("Video"));

        grid.performItemClick(cell, 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
    }
}
