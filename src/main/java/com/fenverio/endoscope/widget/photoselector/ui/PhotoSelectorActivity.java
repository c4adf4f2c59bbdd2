/*
 * The photo browser: the camera albums (photos, recordings, batch photos) with their counts, and
 * a grid of the chosen album's files. A tap on a file opens it in the phone's viewer.
 */
package com.fenverio.endoscope.widget.photoselector.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;

import com.fenverio.endoscope.R;
import com.fenverio.endoscope.ui.BaseActivity;
import com.fenverio.endoscope.utils.FileUtil;
import com.fenverio.endoscope.widget.photoselector.controller.AlbumController;
import com.fenverio.endoscope.widget.photoselector.model.AlbumModel;
import com.fenverio.endoscope.widget.photoselector.model.PhotoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoSelectorActivity extends BaseActivity {
    private AlbumController albumController;
    /**
     * Both lists are replaced whole. The adapter reads the photos field on each call, so showAlbum
     * only needs notifyDataSetChanged to show the new album.
     */
    private List<AlbumModel> albums = new ArrayList<AlbumModel>();
    private List<PhotoModel> photos = new ArrayList<PhotoModel>();
    private GridView gvPhotos;
    private PhotoAdapter photoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoselector);
        albumController = new AlbumController(this);

        ListView lvAlbums = (ListView) findViewById(R.id.lv_albums);
        gvPhotos = (GridView) findViewById(R.id.gv_photos);
        photoAdapter = new PhotoAdapter();
        gvPhotos.setAdapter(photoAdapter);

        albums = albumController.getCameraAlbums();
        List<String> names = new ArrayList<String>();
        for (AlbumModel album : albums) {
            // A list row reads as the name with its count; album X holding 12 files shows "X
            // (12)".
            names.add(album.getName() + " (" + album.getCount() + ")");
        }
        lvAlbums.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        lvAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows were built in the order of albums, so the position indexes straight into
                // it.
                showAlbum(albums.get(position));
            }
        });
        gvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the photos field now, which is the album shown last.
                openFile(photos.get(position).getOriginalPath());
            }
        });
        // Opens on the first album, so albums must not be empty.
        showAlbum(albums.get(0));
    }

    private void showAlbum(AlbumModel album) {
        // The album is looked up by its recent entry, which for a camera album is its folder.
        photos = albumController.getAlbum(album.getRecent());
        photoAdapter.notifyDataSetChanged();
    }

    private void openFile(String path) {
        String type = "avi".equals(FileUtil.getFileExtension(path)) ? "video/*" : "image/*";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), type);
        startActivity(intent);
    }

    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled PhotoItem when the grid passes one, and otherwise makes a new one.
            PhotoItem item = convertView == null ? new PhotoItem(PhotoSelectorActivity.this) : (PhotoItem) convertView;
            PhotoModel photo = photos.get(position);
            // The tag records which file the recycled item now shows.
            item.setTag(photo.getOriginalPath());
            item.setImageDrawable(photo, gvPhotos);
            return item;
        }
    }
}
