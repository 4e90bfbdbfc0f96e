/*
 * Runs a scale animation on a screen's container that either shrinks it to nothing or grows it
 * back to full size, over 300 ms with the pivot at the display's centre. animationOut accelerates
 * and calls its listener once the shrink has ended, so a caller can start the next screen there.
 * animationIn decelerates and has no listener. Because the end state is kept, a container shrunk
 * by animationOut stays invisible until animationIn, or another animation, replaces it.
 */
package it.calvirel.acucycle.animation;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

/**
 * Squeezes a screen's container towards the centre of the display and back, to switch between
 * activities.
 */
public class ActivitySwitcher {
	/** Animation duration */
	private static final long TIME = 300;

	/**
	 * Called when the exit animation has ended.
	 */
	public interface AnimationFinishedListener {
		void onAnimationFinished();
	}

	/**
	 * Brings the container back from the centre of the display to its full size.
	 */
	public static void animationIn(final View container, final WindowManager windowManager) {
		animate(container, windowManager, 0f, 1f, new DecelerateInterpolator(), null);
	}

	/**
	 * Squeezes the container to the centre of the display, keeps it hidden and then calls the
	 * listener.
	 */
	public static void animationOut(final View container, final WindowManager windowManager, final AnimationFinishedListener listener) {
		animate(container, windowManager, 1f, 0f, new AccelerateInterpolator(), listener);
	}

	private static void animate(final View container, final WindowManager windowManager, final float fromScale, final float toScale,
			final Interpolator interpolator, final AnimationFinishedListener listener) {
		// Metrics are read on every call, so the pivot follows the current display; a 320x470 px
		// display gives the pivot (160, 235).
		final DisplayMetrics METRICS = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(METRICS);

		// The pivot is the display's centre, whatever the size of the container.
		final ScaleAnimation ANIMATION = new ScaleAnimation(fromScale, toScale, fromScale, toScale,
				Animation.ABSOLUTE, METRICS.widthPixels / 2f, Animation.ABSOLUTE, METRICS.heightPixels / 2f);
		ANIMATION.setInterpolator(interpolator);
		ANIMATION.setDuration(TIME);
		// Keeps the last frame after the end; without it an exited container would spring back to
		// full size before the next screen shows.
		ANIMATION.setFillAfter(true);
		ANIMATION.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				// Null only for animationIn, whose end needs no follow-up.
				if (listener != null)
					listener.onAnimationFinished();
			}
		});
		container.startAnimation(ANIMATION);
	}
}
