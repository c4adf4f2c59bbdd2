/*
 * Reads images and videos from the Android MediaStore and turns the rows into photo and album
 * models for a picker. Each query walks its cursor from the last row back to the first, skips
 * small files, and closes the cursor before returning. When the query returns null or no rows, the
 * result is an empty list. getAlbums groups rows into counted albums by bucket name and can filter
 * them, getAlbum lists one bucket, and getCameraAlbums builds three fixed albums from the app's
 * folders.
 */
package com.fenverio.endoscope.widget.photoselector.controller;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.utils.FileUtil;
import com.fenverio.endoscope.widget.photoselector.model.AlbumModel;
import com.fenverio.endoscope.widget.photoselector.model.PhotoModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumController {
	private ContentResolver resolver;
	public AlbumController(Context context) {
		resolver = context.getContentResolver();
	}
	/**
	 * Returns external images over 10240 bytes, newest first; an image of exactly 10240 bytes is
	 * left out. The query sorts by date added ascending and the loop reads it backward.
	 */
	public List<PhotoModel> getCurrent(){
		String[] projection = {
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE };
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED);
		List<PhotoModel> photos;
		if ((cursor != null) && cursor.moveToNext()) {
			photos = new ArrayList<PhotoModel>();
			cursor.moveToLast();
			do {
				if(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE))>10*1024){
					PhotoModel photo = new PhotoModel();
					photo.setOriginalPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
					photos.add(photo);
				}
			} while (cursor.moveToPrevious());
		} else {
			photos = new ArrayList<PhotoModel>();
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return photos;
	}
	
	/**
	 * Builds the snap, record and batch snap albums in that fixed order. Each count comes from
	 * FileUtil.getFileCount on the matching folder key, not from the MediaStore.
	 */
	public List<AlbumModel> getCameraAlbums(){
		List<AlbumModel> albumsCamera = new ArrayList<AlbumModel>();

		albumsCamera.add(new AlbumModel(AppContext.getInstance().getString(R.string.snap_files),
				FileUtil.getFileCount("snap"), "snap", true));
		
		albumsCamera.add(new AlbumModel(AppContext.getInstance().getString(R.string.record_files),
				FileUtil.getFileCount("record"), "record", true));

		albumsCamera.add(new AlbumModel(AppContext.getInstance().getString(R.string.batch_snap_files),
				FileUtil.getFileCount("batchsnap"), "batchsnap", true));

		return albumsCamera;
	}
	
	/**
	 * Counts images and then videos per bucket display name, keeping rows of at least 10240 bytes.
	 * The third constructor argument of each album is the path of the first kept row met in the
	 * backward walk, so it is an image path whenever the bucket has images.
	 */
	public List<AlbumModel> getAlbums(String[] albumsName) {
		List<AlbumModel> albums = new ArrayList<AlbumModel>();
		// Holds every bucket seen, whether the filter keeps it or not, so each bucket keeps
		// counting.
		Map<String, AlbumModel> albumMaps = new HashMap<String, AlbumModel>();

		String[] projection = { Media.DATA, Media.BUCKET_DISPLAY_NAME, Media.SIZE };
		Cursor cursorImg = null;
		cursorImg = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
		Cursor cursorVideo = null;
		cursorVideo = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
		if ((cursorImg != null) && cursorImg.moveToNext()) {
			cursorImg.moveToLast();
			do {
				if (cursorImg.getInt(cursorImg.getColumnIndex(MediaStore.Images.Media.SIZE)) >= 10 * 1024) {
					String albumName = cursorImg.getString(cursorImg.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
					if (albumMaps.keySet().contains(albumName)) {
						albumMaps.get(albumName).increaseCount();
					} else {
						AlbumModel newAlbumModel = new AlbumModel(albumName, 1,
								cursorImg.getString(cursorImg.getColumnIndex(MediaStore.Images.Media.DATA)));
						albumMaps.put(albumName, newAlbumModel);
						// With a filter, a new bucket is added to the result once for each entry
						// it matches, by a case-sensitive substring or a case-insensitive
						// whole-name match. For the entry "Camera", "Camera2" matches by
						// substring, "camera" matches by the ignore-case test, and "camera2"
						// matches by neither.
						if (albumsName != null && albumsName.length != 0) {
							for (String item : albumsName) {
								if (albumName.contains(item) || albumName.equalsIgnoreCase(item)) {
									albums.add(newAlbumModel);
								}
							}
						}else{
							albums.add(newAlbumModel);
							// Without a filter, the first image album added is marked checked;
							// video albums never get this mark.
							if (albums.size() == 1) {
								newAlbumModel.setCheck(true);
							}
						}
					}
				}
			} while (cursorImg.moveToPrevious());
			
			// Videos are read only when the image cursor had rows, so with no image rows the
			// result is empty even if videos exist.
			if ((cursorVideo != null) && cursorVideo.moveToNext()){
				cursorVideo.moveToLast();
				do {
					if(cursorVideo.getInt(cursorVideo.getColumnIndex(MediaStore.Video.Media.SIZE))>=10*1024){
						String albumName = cursorVideo.getString(cursorVideo.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
						if(albumMaps.keySet().contains(albumName)){
							albumMaps.get(albumName).increaseCount();
						}else{
							AlbumModel newAlbumModel = new AlbumModel(albumName, 1,
									cursorVideo.getString(cursorVideo.getColumnIndex(Media.DATA)));
							albumMaps.put(albumName, newAlbumModel);
							if (albumsName != null && albumsName.length != 0) {
								for (String item : albumsName) {
									if (albumName.contains(item) || albumName.equalsIgnoreCase(item)) {
										albums.add(newAlbumModel);
									}
								}
							}else{
								albums.add(newAlbumModel);
							}
						}
					}
				} while (cursorVideo.moveToPrevious());
			}
		} else {
			albums = new ArrayList<AlbumModel>();
		}
		if (cursorImg != null) {
			cursorImg.close();
		}
		if (cursorVideo != null) {
			cursorVideo.close();
		}

		return albums;
	}
	
	public List<AlbumModel> getAlbums() {
		return getAlbums(null);
	}
	
	/**
	 * Takes a non-null bucket name. "record" in any case reads the video store and any other name
	 * reads the image store, and the selection matches the bucket name exactly. Rows come back
	 * newest first and over 10240 bytes.
	 */
	public List<PhotoModel> getAlbum(String albumName) {
		Cursor cursor;
		if(albumName.equalsIgnoreCase("record")){
			
			String[] projection1 = { Media.BUCKET_DISPLAY_NAME, Media.DATA, Media.DATE_ADDED, Media.SIZE };
			cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection1, Media.BUCKET_DISPLAY_NAME + " = ?",
					new String[] { albumName }, MediaStore.Images.Media.DATE_ADDED);
		}else{
			String[] projection = { Media.BUCKET_DISPLAY_NAME, Media.DATA, Media.DATE_ADDED, Media.SIZE };
			cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, Media.BUCKET_DISPLAY_NAME + " = ?",
					new String[] { albumName }, MediaStore.Images.Media.DATE_ADDED);
		}
		
		List<PhotoModel> photos;
		if ((cursor != null) && cursor.moveToNext()) {
			photos = new ArrayList<PhotoModel>();
			cursor.moveToLast();
			do {
				if(cursor.getLong(cursor.getColumnIndex(Media.SIZE))>10*1024){
					PhotoModel photo = new PhotoModel();
					photo.setOriginalPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
					photos.add(photo);
				}
			} while (cursor.moveToPrevious());
		} else {
			photos = new ArrayList<PhotoModel>();
		}
		if (cursor != null) {
			cursor.close();
		}
		return photos;
	}
}
