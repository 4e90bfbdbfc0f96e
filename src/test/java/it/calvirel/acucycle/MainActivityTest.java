/*
 * Robolectric tests for the wheel screen, plus helpers that the other test classes reuse. setHour
 * fakes the local hour by switching the JVM's default time zone, and restoreZone puts the zone
 * back after each test. launchAt starts the app from its launch intent at a given hour, and idle
 * runs queued work and animations on the main looper. swipe builds raw touch sequences, so the
 * tests can check which gestures turn the wheel, as well as recreation, the outside link and the
 * info button.
 */
package it.calvirel.acucycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public final TestRule zone = restoreZone();

	/** Puts back the default time zone that setHour changes. */
	static TestRule restoreZone() {
		// Captured when the rule is built, once per test instance, before any setHour call in that
		// test.
		final TimeZone DEFAULT_ZONE = TimeZone.getDefault();
		return new ExternalResource() {
			@Override
			protected void after() {
				TimeZone.setDefault(DEFAULT_ZONE);
			}
		};
	}

	/** Sets a zone without daylight saving in which it is now half past the given hour. */
	static void setHour(final int hour) {
		final Calendar UTC = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// Minutes from now in UTC to half past the wanted hour; for example, wanting 15 at 10:00
		// UTC gives 930 - 600 = 330.
		int offset = hour * 60 + 30 - (UTC.get(Calendar.HOUR_OF_DAY) * 60 + UTC.get(Calendar.MINUTE));
		// Folds the offset into the range -720..719, so it stays within twelve hours of UTC; for
		// example, wanting 0 at 22:00 UTC gives -1290, which becomes 150.
		offset = Math.floorMod(offset + 12 * 60, 24 * 60) - 12 * 60;
		// Builds an id such as GMT+05:30 or GMT-03:15; a fixed GMT offset has no daylight saving,
		// so the hour cannot jump during a test.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
	}

	static void idle() {
		// Advances the looper's clock by five seconds, which leaves time for the 300 ms switch
		// animations and other posted work to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	/** Starts the app from its launch intent at the given hour and lets the opening turn end. */
	static ActivityController<MainActivity> launchAt(final int hour) {
		setHour(hour);
		final Application APP = RuntimeEnvironment.getApplication();
		final Intent LAUNCH = APP.getPackageManager().getLaunchIntentForPackage(APP.getPackageName());
		assertEquals(MainActivity.class.getName(), LAUNCH.getComponent().getClassName());
		final ActivityController<MainActivity> CONTROLLER = Robolectric.buildActivity(MainActivity.class, LAUNCH).setup();
		idle();
		return CONTROLLER;
	}

	/** A touch that goes down at (x, y), moves by each (dx, dy) from there in turn and lifts. */
	static void swipe(final MainActivity activity, final float x, final float y, final float... moves) {
		final long T = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(T, T, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 0; i < moves.length; i += 2) {
			// Moves come in (dx, dy) pairs, each one offset from the start point and 10 ms after
			// the one before; an odd count would read past the end of the array.
			activity.dispatchTouchEvent(MotionEvent.obtain(T, T + 10 * i + 10, MotionEvent.ACTION_MOVE, x + moves[i], y + moves[i + 1], 0));
		}
		// The lift is reported at the start point, not at the last move, so only the moves carry
		// the swipe's extent.
		activity.dispatchTouchEvent(MotionEvent.obtain(T, T + 100, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	public void opensTurnedToTheSolarHour() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
		// Each launch sets its own zone, so hours 0, 15 and 12 must give 180, 300 and 0 degrees.
		assertEquals(180, launchAt(0).get().getFromDegrees());
		assertEquals(300, launchAt(15).get().getFromDegrees());
		assertEquals(0, launchAt(12).get().getFromDegrees());
	}

	@Test
	public void swipesAcrossTheUpperHalfTurnTheWheelOneStep() {
		final MainActivity ACTIVITY = launchAt(12).get();
		// Robolectric's screen is 320x470 px: the upper half ends at 235.
		swipe(ACTIVITY, 200, 100, -60, 0);
		// A right-to-left swipe on the upper half turns the wheel back one step, from 0 to 330.
		assertEquals(330, ACTIVITY.getFromDegrees());
		swipe(ACTIVITY, 100, 100, 60, 0);
		assertEquals(360, ACTIVITY.getFromDegrees());
		swipe(ACTIVITY, 100, 100, 60, 0);
		// The angle reads 360 rather than 0 after the step up from 330, and the next step gives
		// 30.
		assertEquals(30, ACTIVITY.getFromDegrees());

		// None of these turns the wheel: a swipe below 235, a diagonal swipe, and one of only 16
		// px.
		swipe(ACTIVITY, 200, 260, -60, 0);
		swipe(ACTIVITY, 200, 100, -60, 72);
		swipe(ACTIVITY, 200, 100, -16, 0);
		assertEquals(30, ACTIVITY.getFromDegrees());
		// A long swipe still turns one step only.
		swipe(ACTIVITY, 300, 100, -40, 0, -80, 0, -120, 0);
		assertEquals(0, ACTIVITY.getFromDegrees());
	}

	@Test
	public void keepsTheAngleOnRecreationAndFromTheExtra() {
		final ActivityController<MainActivity> CONTROLLER = launchAt(0);
		// recreate saves and restores the state, so the angle from hour 0 survives, and the wheel
		// is drawn again through a rotation animation.
		CONTROLLER.recreate();
		assertEquals(180, CONTROLLER.get().getFromDegrees());
		final ViewGroup WHEEL_LAYOUT = CONTROLLER.get().findViewById(R.id.masterLayout);
		assertTrue(WHEEL_LAYOUT.getChildAt(0).getAnimation() instanceof RotateAnimation);

		final Intent WITH_ANGLE = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(MainActivity.EXTRA_SAVED_DEGREE, (short) 90);
		final ActivityController<MainActivity> RESTARTED = Robolectric.buildActivity(MainActivity.class, WITH_ANGLE).setup();
		assertEquals(90, RESTARTED.get().getFromDegrees());
		// A later turn is not undone by the extra when the screen comes back.
		swipe(RESTARTED.get(), 100, 100, 60, 0);
		// A pause and resume runs onResume again with the same intent; the assertion checks that
		// the swiped 120 holds, not the extra's 90.
		RESTARTED.pause().resume();
		assertEquals(120, RESTARTED.get().getFromDegrees());
	}

	@Test
	public void linkOpensTheSourceSiteOrShowsTheErrorToast() {
		final MainActivity ACTIVITY = launchAt(12).get();
		ACTIVITY.findViewById(R.id.txtLink).performClick();
		final Intent VIEW = shadowOf(ACTIVITY).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, VIEW.getAction());
		assertEquals(Uri.parse("http://www.acupoints.example/all-acupuncture-points-names-2015-1.htm"), VIEW.getData());
		assertNull(ShadowToast.getLatestToast());

		// From here a started intent must resolve to an installed activity, so the view intent has
		// no handler and startActivity throws; the click must then show the error toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ACTIVITY.findViewById(R.id.txtLink).performClick();
		assertEquals(ACTIVITY.getString(R.string.error_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void infoButtonOpensTheInfoScreen() {
		final MainActivity ACTIVITY = launchAt(12).get();
		ACTIVITY.findViewById(R.id.btnInfo).performClick();
		final Intent INFO = shadowOf(ACTIVITY).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), INFO.getComponent().getClassName());

		final InfoActivity SCREEN = Robolectric.buildActivity(InfoActivity.class, INFO).setup().get();
		final String TEXT = ((TextView) SCREEN.findViewById(R.id.txtInfo)).getText().toString();
		assertTrue(TEXT, TEXT.contains("Double tap"));
	}
}
