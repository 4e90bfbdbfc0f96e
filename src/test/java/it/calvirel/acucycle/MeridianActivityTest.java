/*
 * Robolectric tests for the meridian detail screen, which a double tap on the wheel opens.
 * doubleTap sends two quick taps, checks that nothing starts before the exit animation ends, and
 * then returns the intent started for a result. The tests check which image asset the intent names
 * at a given hour and display, and the width of the bitmap shown. They also check the back path,
 * which returns RESULT_OK and brings the wheel in again, and a missing asset, which ends in the
 * error toast.
 */
package it.calvirel.acucycle;

import static it.calvirel.acucycle.MainActivityTest.idle;
import static it.calvirel.acucycle.MainActivityTest.launchAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeridianActivityTest {
	@Rule
	public final TestRule zone = MainActivityTest.restoreZone();

	/** Double taps the wheel and returns the intent started once the exit animation has ended. */
	private static Intent doubleTap(final MainActivity activity) {
		final long T = SystemClock.uptimeMillis();
		// Taps at (160, 100), on the upper half; each tap lasts 50 ms and they start 150 ms apart,
		// close enough to count as a double tap.
		activity.dispatchTouchEvent(MotionEvent.obtain(T, T, MotionEvent.ACTION_DOWN, 160, 100, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(T, T + 50, MotionEvent.ACTION_UP, 160, 100, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(T + 150, T + 150, MotionEvent.ACTION_DOWN, 160, 100, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(T + 150, T + 200, MotionEvent.ACTION_UP, 160, 100, 0));
		// Nothing has started yet, because the start waits for the exit animation, and its
		// listener runs only once idle lets that animation end.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		idle();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	private static ImageView meridianImage(final MeridianActivity activity) {
		return (ImageView) ((ViewGroup) activity.findViewById(R.id.masterLayout)).getChildAt(0);
	}

	@Test
	public void doubleTapOpensTheMeridianAtTheTop() {
		final Intent DETAIL = doubleTap(launchAt(0).get());
		assertEquals(MeridianActivity.class.getName(), DETAIL.getComponent().getClassName());
		// At hour 0 the wheel is at 180 degrees, and the asset in the low set is named after that
		// angle.
		assertEquals("meridians_low/180.png", DETAIL.getStringExtra(MeridianActivity.EXTRA_ASSET));
		final MeridianActivity SCREEN = Robolectric.buildActivity(MeridianActivity.class, DETAIL).setup().get();
		assertFalse(SCREEN.isFinishing());
		assertEquals(320, ((BitmapDrawable) meridianImage(SCREEN).getDrawable()).getBitmap().getWidth());

		// Four widths of 720 px reach the hi set.
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
		final Intent HI = doubleTap(launchAt(15).get());
		assertEquals("meridians_hi/300.png", HI.getStringExtra(MeridianActivity.EXTRA_ASSET));
		final MeridianActivity HI_SCREEN = Robolectric.buildActivity(MeridianActivity.class, HI).setup().get();
		assertEquals(720, ((BitmapDrawable) meridianImage(HI_SCREEN).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void backClosesWithOkAndTheWheelComesBack() {
		final ActivityController<MainActivity> MAIN = launchAt(12);
		final View WHEEL_LAYOUT = MAIN.get().findViewById(R.id.masterLayout);
		final Intent DETAIL = doubleTap(MAIN.get());
		// Kept so it can be compared with whatever animation the layout holds once the wheel comes
		// back.
		final Animation EXIT = WHEEL_LAYOUT.getAnimation();
		// Pausing and stopping the wheel mimics it going to the background under the detail
		// screen.
		MAIN.pause().stop();

		final MeridianActivity SCREEN = Robolectric.buildActivity(MeridianActivity.class, DETAIL).setup().get();
		SCREEN.onBackPressed();
		// Back first plays an exit animation, and the screen finishes only once idle has run that
		// animation to its end.
		assertFalse(SCREEN.isFinishing());
		idle();
		assertTrue(SCREEN.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(SCREEN).getResultCode());

		// Hands the OK result back before the restart, in the order the platform delivers results.
		shadowOf(MAIN.get()).receiveResult(DETAIL, shadowOf(SCREEN).getResultCode(), null);
		MAIN.restart().resume();
		assertNotNull(WHEEL_LAYOUT.getAnimation());
		// A new animation must replace the kept exit one, which would otherwise hold the layout at
		// zero scale.
		assertTrue(WHEEL_LAYOUT.getAnimation() != EXIT);
	}

	@Test
	public void anImageThatCannotBeOpenedFinishesWithTheErrorToast() {
		final Intent DETAIL = new Intent(RuntimeEnvironment.getApplication(), MeridianActivity.class)
				.putExtra(MeridianActivity.EXTRA_ASSET, "meridians_low/45.png");
		final MeridianActivity SCREEN = Robolectric.buildActivity(MeridianActivity.class, DETAIL).setup().get();
		assertTrue(SCREEN.isFinishing());
		assertEquals(SCREEN.getString(R.string.error_toast), ShadowToast.getTextOfLatestToast());
	}
}
