/*
 * Shows one channel image from the app assets as a zoomable page. newInstance stores the asset
 * path and a view size in the arguments. onCreateView reads them back, preferring saved state, and
 * builds a plain ImageView of that size. onResume decodes the asset into a bitmap and attaches
 * pinch zoom, and onDestroyView releases both. onSaveInstanceState writes the path and the view's
 * current size for the next onCreateView.
 */
package it.calvirel.acucycle;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.InputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Fragment for channels rendering
 */
public class ChannelFragment extends Fragment {
	private static final String EXTRA_IMAGE_PATH = "imgpath";
	private static final String EXTRA_SCREEN_W = "screenw";
	private static final String EXTRA_SCREEN_H = "screenh";

	private String mImagePath;
	private ImageView mImageView;
	private PhotoViewAttacher mPhotoViewAttacher;
	private Bitmap mChannelBitmap;

	/**
	 * Packs the values into the fragment arguments, so the framework can recreate the fragment
	 * with them.
	 */
	public static ChannelFragment newInstance(final String imgPath, final int w, final int h) {
		final ChannelFragment FRAGMENT = new ChannelFragment();
		final Bundle ARGUMENTS = new Bundle();
		ARGUMENTS.putString(EXTRA_IMAGE_PATH, imgPath);
		ARGUMENTS.putInt(EXTRA_SCREEN_W, w);
		ARGUMENTS.putInt(EXTRA_SCREEN_H, h);
		FRAGMENT.setArguments(ARGUMENTS);
		return FRAGMENT;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		int width = 0;
		int height = 0;

		if (savedInstanceState != null) {
			// Prefixing "" keeps mImagePath non-null even when the key is missing.
			mImagePath = "" + savedInstanceState.getString(EXTRA_IMAGE_PATH);
			width = savedInstanceState.getInt(EXTRA_SCREEN_W);
			height = savedInstanceState.getInt(EXTRA_SCREEN_H);
		} else if (getArguments() != null){
			mImagePath = "" + getArguments().getString(EXTRA_IMAGE_PATH);
			width = getArguments().getInt(EXTRA_SCREEN_W);
			height = getArguments().getInt(EXTRA_SCREEN_H);
		} else {
			// With neither saved state nor arguments, an empty path and a 240 by 320 view are
			// used.
			mImagePath = "";
			width = 240;
			height = 320;
		}

		mImageView = new ImageView(getActivity());
		mImageView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		// The id comes from the hash of the path, so two pages built from the same path get the
		// same id.
		mImageView.setId(mImagePath.hashCode());

		return mImageView;
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			AssetManager assetManager = getActivity().getAssets();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// A resume with the view kept replaces the bitmap and attacher of the last resume.
			final Bitmap OLD_BITMAP = mChannelBitmap;
			try (InputStream imageStream = assetManager.open(mImagePath)) {
				mChannelBitmap = BitmapFactory.decodeStream(imageStream, null, opts);
			}
			mImageView.setImageBitmap(mChannelBitmap);
			if (OLD_BITMAP != null)
				OLD_BITMAP.recycle();
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The previous attacher is cleaned up before a new one wraps the same view.
			if (mPhotoViewAttacher != null)
				mPhotoViewAttacher.cleanup();
			mPhotoViewAttacher = new PhotoViewAttacher(mImageView);
			mPhotoViewAttacher.setMaxScale(4.8f);
		} catch (final Throwable t) {
			Log.wtf("[ Acu Cycle - MeridianActivity]", "Caricamento bitmap fallito", t);
			Toast.makeText(getActivity(), R.string.error_toast, Toast.LENGTH_SHORT).show();
			startActivity(new Intent(getActivity(), MainActivity.class));
			getActivity().finish();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (mPhotoViewAttacher != null)
			mPhotoViewAttacher.cleanup();
		
		// The view lets go of the bitmap before the bitmap is recycled.
		mImageView.setImageBitmap(null);
		if (mChannelBitmap != null)
			mChannelBitmap.recycle();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_IMAGE_PATH, mImagePath);
		// The size saved is the laid-out size of the view, not the size first passed in.
		outState.putInt(EXTRA_SCREEN_W, mImageView.getWidth());
		outState.putInt(EXTRA_SCREEN_H, mImageView.getHeight());
	}
}
