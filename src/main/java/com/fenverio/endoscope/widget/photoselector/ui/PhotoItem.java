/*
 * Grid cell that shows one photo or video thumbnail with a selection mark. setImageDrawable stores
 * the model and parent grid, then loads the picture a few milliseconds later. Because cells are
 * reused, the loaders look the cell up again in the grid by its file-path tag before drawing.
 * setSelected copies the selection into the mark, a darkening tint and the model's checked flag.
 */
package com.fenverio.endoscope.widget.photoselector.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.utils.AsynImageDownloader;
import com.fenverio.endoscope.utils.FileUtil;
import com.fenverio.endoscope.widget.photoselector.model.PhotoModel;
import com.fenverio.vlc.utils.VLCInstance;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Random;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;

public class PhotoItem extends LinearLayout{
	private ImageView ivPhoto;
	private ImageView ivPhotoSel;
	private TextView textView;
	private Context mContext;
	private PhotoModel photo;
	private GridView mParent;
	private int m_selLevel;
	/**
	 * Static, so every cell shares one downloader.
	 */
	private static AsynImageDownloader mDownloader = new AsynImageDownloader();
	private LibVLC libVLC;
	private Media media;
	
	public PhotoItem(final Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.layout_photoitem, this,
				true);

		mContext = context;

		ivPhoto = (ImageView) findViewById(R.id.iv_photo_lpsi);
		ivPhotoSel = (ImageView) findViewById(R.id.iv_photo_sel);
		textView = (TextView) findViewById(R.id.tv_photo_title);
		
		// Non-clickable views let touches reach the GridView's own item click handling.
		textView.setClickable(false);
		ivPhoto.setClickable(false);
		setClickable(false);
		// If getting the VLC instance fails, the error is only printed and libVLC stays null.
		try {
			libVLC = VLCInstance.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setImageDrawable(final PhotoModel photo, final GridView mGvPhotos){
		this.photo = photo;
		this.mParent = mGvPhotos;
		textView.setVisibility(View.GONE);
		// Runs after 0 to 9 ms on the Looper of the thread that calls this method.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				final String filePath = photo.getOriginalPath();
				String fileExt = FileUtil.getFileExtension(filePath);
				if ("avi".equals(fileExt)) {
					// The caller must already have set this cell's tag to a file path. A cell
					// since reused for another file skips the thumbnail.
					if (filePath.equals(getTag().toString())) {
						AsynImageDownloader.OnImageDownload call = new AsynImageDownloader.OnImageDownload() {
							
							@Override
							public void onDownloadSucc(Bitmap mBitmap, String url, ImageView mImageView) {
								PhotoItem targetPI = (PhotoItem) mParent.findViewWithTag(url);
								if(targetPI != null){
									ImageView iv = targetPI.ivPhoto;
									if(iv != null){
										iv.setImageBitmap(mBitmap);
										iv.setTag("");
									}
								}
							}
						};
						ivPhoto.setTag(filePath);
						// A result of 1 hides the caption, and any other result shows the video
						// placeholder with the caption. The callback draws on whichever cell now
						// carries the url tag.
						int ret = mDownloader.AsynImageDownloader(filePath, ivPhoto, AppContext.APP_BASE_PATH + File.separator + "thumbnail", mContext, call);
						if (ret == 1) {
							textView.setVisibility(View.GONE);
						}else{
							ImageLoader.getInstance().displayImage("drawable://" + R.drawable.ic_video_placeholder, ivPhoto);
							textView.setVisibility(View.VISIBLE);
						}
					}
				}else{
					PhotoItem targetPI = (PhotoItem) mParent.findViewWithTag(filePath);
					if(targetPI != null){
						ImageView iv = targetPI.ivPhoto;
						if (iv != null) {
							try {
								// Decodes synchronously on the Handler's thread; a null bitmap
								// leaves the current image in place.
								Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file://" + filePath);
								if (bitmap != null) {
									iv.setImageBitmap(bitmap);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}, new Random().nextInt(10));
	}
	
	private void setDrawingable(){
		ivPhoto.setDrawingCacheEnabled(true);
		ivPhoto.buildDrawingCache();
	}
	
	
	public boolean getSelectStatus(){
		return m_selLevel == 1;
	}
	
	@Override
	public void setSelected(boolean selected) {
		if(this.photo != null){
			
			if (selected) {
				m_selLevel = 1;
			}else {
				m_selLevel = 0;
			}
			ivPhotoSel.setImageLevel(m_selLevel);
			if(selected){
				setDrawingable();
				ivPhoto.setColorFilter(0xff888888, PorterDuff.Mode.MULTIPLY);
			}else{
				ivPhoto.clearColorFilter();
			}
			this.photo.setChecked(selected);
		}
	}
	
	public void setCheckBoxVisible(boolean visible){
		ivPhotoSel.setVisibility(visible?View.VISIBLE:View.GONE);
	}

	public interface onItemClickListener{
		public void onItemClick(final int position);
	}
	
	public interface onItemLongClickListener{
		public void onItemLongClick(final int position);
	}
	public interface onPhotoItemCheckedListener{
		public void onCheckedChanged(PhotoModel photo, CompoundButton buttonView, boolean isChecked);
	}

	
}
