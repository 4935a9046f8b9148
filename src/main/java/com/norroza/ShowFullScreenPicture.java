/*
 * Shows one remote picture full screen: onCreate reads PICTURE_URL from the intent and asks the
 * shared image loader to load it with memory and disk caching. A custom displayer sends each
 * loaded bitmap through displayPicture, which shrinks it to the screen width when it is wider. On
 * an orientation change the picture is loaded again the same way, unless the view reports that it
 * is scaled. The activity adds itself to the application's activity list on create and removes
 * itself on destroy.
 */
package com.norroza;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.application.NorrozaApplication;
import com.norroza.custom.layout.ScaleImageView;
import com.norroza.utilities.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public class ShowFullScreenPicture extends Activity {

	private static final String TAG = "ShowFullScreenPicture";
	private NorrozaApplication application;

	
	private Bitmap pictureBitmap = null;
	
	private DisplayImageOptions displayImageOptions;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private ScaleImageView fullScreenPictureImageView;
	
	private String pictureURL;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
		
		application = (NorrozaApplication)this.getApplication();
		// Removed again in onDestroy, so the application's list holds this screen only for its
		// lifetime.
		application.activities.add(this);
		
		setContentView(R.layout.activity_show_full_screen_picture);

		Bundle b = getIntent().getExtras();
		
		pictureURL = b.getString("PICTURE_URL");
		b.getString("PICTURE_NAME");
		
		fullScreenPictureImageView = (ScaleImageView)findViewById(R.id.show_full_screen_picture_imageview);
		
		// The displayer replaces the loader's own image setting: displayPicture puts a possibly
		// scaled copy on the view, while the unscaled bitmap is returned to the loader.
		displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).displayer(new BitmapDisplayer() {
			
			@Override
			public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {
				
				displayPicture(bitmap, imageView);
				return bitmap;
			}		
		}).build();
		
		NorrozaApplication.imageLoader.displayImage(pictureURL, fullScreenPictureImageView, displayImageOptions, animateFirstListener);
	}
	
	@Override
	protected void onStart() {
	 	 super.onStart();
	 	 EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
	 	 super.onStop();
	 	 EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(pictureBitmap!=null && !pictureBitmap.isRecycled()) {
			pictureBitmap.recycle();
			System.gc();
		}
			
		application.activities.remove(this);
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
	
		super.onConfigurationChanged(newConfig);
		
		NorrozaApplication.log_i("isScaled", String.valueOf(fullScreenPictureImageView.isScaled()));
		
		NorrozaApplication.log_i("newConfig.orientation", String.valueOf(newConfig.orientation));
		
	    // Both orientations take the same action, and any other orientation value leaves the view
	    // untouched; the reload is skipped while the view is scaled so a zoomed picture keeps its
	    // state.
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	
	        if (!fullScreenPictureImageView.isScaled()) {
	        	
	        	NorrozaApplication.imageLoader.displayImage(pictureURL, fullScreenPictureImageView, displayImageOptions, animateFirstListener);
	        }
	    }
	    else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	
	    	if (!fullScreenPictureImageView.isScaled()) {
	        	
	        	NorrozaApplication.imageLoader.displayImage(pictureURL, fullScreenPictureImageView, displayImageOptions, animateFirstListener);
	        }
	    }
	}

	

	/**
	 * Fits wide pictures to the screen width while keeping the aspect ratio; narrower pictures are
	 * shown at their own size and never enlarged. Example: on a 720-pixel-wide screen a 1440x960
	 * bitmap gets factor 0.5 and becomes 720x480, while a 600-pixel-wide bitmap is shown
	 * unchanged.
	 */
	public void displayPicture(Bitmap pictureBitmap, ImageView fullScreenPictureImageView) {
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
	    if(displayMetrics.widthPixels < pictureBitmap.getWidth()) {
	    	
	    	NorrozaApplication.log_i("displayMetrics.widthPixels", String.valueOf(displayMetrics.widthPixels));
			NorrozaApplication.log_i("bitmap.getWidth()",String.valueOf( pictureBitmap.getWidth()));
			
			Matrix matrix = new Matrix();
			float scaleWidth	 = ((float) displayMetrics.widthPixels) / pictureBitmap.getWidth();
			// Using the width factor on both axes keeps the proportions, so the scaled height may
			// still exceed the screen.
			float scaleHeight = scaleWidth;
			matrix.reset();
			matrix.setScale(scaleWidth, scaleHeight);
			fullScreenPictureImageView.setVisibility(View.VISIBLE);
			// createBitmap with filtering on builds a new scaled copy and leaves the source bitmap
			// as it is.
			fullScreenPictureImageView.setImageBitmap(Bitmap.createBitmap(pictureBitmap, 0, 0, pictureBitmap.getWidth(), pictureBitmap.getHeight(), matrix, true));
	    }
	    else {
	    	fullScreenPictureImageView.setVisibility(View.VISIBLE);
			fullScreenPictureImageView.setImageBitmap(pictureBitmap);
	    }		
	}
}
