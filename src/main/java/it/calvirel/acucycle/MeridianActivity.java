/*
 * Shows one meridian image full screen with pinch zoom up to 4.8 times. onCreate sizes the view to
 * the display and decodes the asset named by EXTRA_ASSET, and onResume plays the slide-in. Back
 * plays the slide-out, sets RESULT_OK, and finishes when the animation ends; MainActivity reads
 * that result to play its own slide-in. Leaving the foreground by any other way also finishes the
 * activity, through onPause.
 */
package it.calvirel.acucycle;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.calvirel.acucycle.animation.ActivitySwitcher;

import java.io.InputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Acivity that shows the selected meridian
 */
public class MeridianActivity extends Activity {
	/** Name of extra reserved to the image into the asset dir */
	public static final String EXTRA_ASSET = "img_path";
	
	private PhotoViewAttacher mPhotoViewAttacher;
 
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_detail);

		final DisplayMetrics METRICS = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(METRICS);
		
		final LinearLayout MASTER_LAYOUT = (LinearLayout) findViewById(R.id.masterLayout);
		final ImageView IMAGE_VIEW = new ImageView(this);
		
		final RelativeLayout.LayoutParams IMAGE_LAYOUT_PARAMS = new RelativeLayout.LayoutParams(
				METRICS.widthPixels, METRICS.heightPixels);
		MASTER_LAYOUT.addView(IMAGE_VIEW, IMAGE_LAYOUT_PARAMS);
		
		try {
			final String IMAGE_PATH = getIntent().getStringExtra(EXTRA_ASSET);
			AssetManager assetManager = getAssets();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			try (InputStream imageStream = assetManager.open(IMAGE_PATH)) {
				IMAGE_VIEW.setImageBitmap(BitmapFactory.decodeStream(imageStream, null, opts));
			}
			mPhotoViewAttacher = new PhotoViewAttacher(IMAGE_VIEW);
			mPhotoViewAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mPhotoViewAttacher.setMaxScale(4.8f);
		} catch (final Throwable t) {
			Log.wtf("[ Acu Cycle - MeridianActivity]", "Caricamento bitmap fallito", t);
			finish();
			Toast.makeText(this, R.string.error_toast, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		doOpeningAnimation();
	}
	
	@Override
	public void onBackPressed() {		
		doClosingAnimation();
		MainApplication.cleanMemory();
	}
	
	@Override
	protected final void onPause() {
		super.onPause();
		
		if (mPhotoViewAttacher != null)
			mPhotoViewAttacher.cleanup();
		
		// Finishing on every pause means the activity does not stay in the back stack once it
		// leaves the foreground.
		finish();
	}
	
	/**
	 * Opening animation.
	 */
	private void doOpeningAnimation() {
		ActivitySwitcher.animationIn(findViewById(R.id.masterLayout), getWindowManager());
	}
	
	/**
	 * Closing animation.
	 */
	private void doClosingAnimation() {
		setResult(RESULT_OK);
		
		ActivitySwitcher.animationOut(findViewById(R.id.masterLayout), getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
			
			@Override
			public void onAnimationFinished() {
				finish();
				// Zero resources turn off the system transition, since the slide-out has already
				// played.
				overridePendingTransition(0, 0);
			}
		});
	}
}
