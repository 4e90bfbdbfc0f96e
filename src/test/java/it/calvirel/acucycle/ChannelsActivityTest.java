/*
 * Robolectric tests for the channels screen, which is reached when the wheel finishes itself from
 * its channels button. Each test launches the wheel at a set hour and builds ChannelsActivity from
 * the intent that it started. The tests check the pager's eight pages, the choice between the low
 * and hi image sets, going back with the wheel's angle, and the error path for an image that
 * cannot be read.
 */
package it.calvirel.acucycle;

import static it.calvirel.acucycle.MainActivityTest.idle;
import static it.calvirel.acucycle.MainActivityTest.launchAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelsActivityTest {
	@Rule
	public final TestRule zone = MainActivityTest.restoreZone();

	/** Presses the channels button on a wheel opened at the given hour and starts what it asks for. */
	private static ChannelsActivity openChannels(final int hour) {
		final MainActivity MAIN = launchAt(hour).get();
		MAIN.findViewById(R.id.btnChannels).performClick();
		// The wheel finishes as it hands over, so going back is tested below as a fresh start of
		// MainActivity.
		assertTrue(MAIN.isFinishing());
		final Intent CHANNELS = shadowOf(MAIN).getNextStartedActivity();
		assertEquals(ChannelsActivity.class.getName(), CHANNELS.getComponent().getClassName());
		final ChannelsActivity SCREEN = Robolectric.buildActivity(ChannelsActivity.class, CHANNELS).setup().get();
		idle();
		return SCREEN;
	}

	private static int shownWidth(final ChannelsActivity screen, final String asset) {
		// Pages are found by using the hashCode of their asset path as the view id; the bitmap
		// width shows which set was loaded, 320 px for low and 720 px for hi.
		final ImageView PAGE = screen.findViewById(asset.hashCode());
		return ((BitmapDrawable) PAGE.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void channelsButtonPagesThroughTheEightChannels() {
		final ChannelsActivity SCREEN = openChannels(12);
		final ViewPager PAGER = SCREEN.findViewById(R.id.channelsViewpager);
		assertEquals(8, PAGER.getAdapter().getCount());
		assertEquals(320, shownWidth(SCREEN, "channels_low/BASE-13-GV-FINAL-600.png"));
		// Moving to the second page loads the next channel's image from the same low set.
		PAGER.setCurrentItem(1);
		idle();
		assertEquals(320, shownWidth(SCREEN, "channels_low/BASE-14-CV-FINAL-600.png"));

		// A display whose longer side is over 640 px gets the hi set.
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
		assertEquals(720, shownWidth(openChannels(12), "channels_hi/BASE-13-GV-FINAL-600.png"));
	}

	@Test
	public void backReturnsToTheWheelWithItsAngle() {
		final ChannelsActivity SCREEN = openChannels(15);
		SCREEN.onBackPressed();
		assertTrue(SCREEN.isFinishing());
		final Intent MAIN = shadowOf(SCREEN).getNextStartedActivity();
		// Opened at hour 15, the wheel sits at 300 degrees, and the MainActivity built from the
		// back intent must show that same angle.
		assertEquals(300, Robolectric.buildActivity(MainActivity.class, MAIN).setup().get().getFromDegrees());
	}

	@Test
	public void aChannelThatCannotBeOpenedShowsTheErrorToastAndGoesBack() {
		final ChannelsActivity SCREEN = openChannels(12);
		// Adds a ChannelFragment over the content for an asset that is not in the set, so loading
		// its image fails.
		SCREEN.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, ChannelFragment.newInstance("channels_low/none.png", 10, 10)).commit();
		idle();
		assertEquals(SCREEN.getString(R.string.error_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(SCREEN.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(SCREEN).getNextStartedActivity().getComponent().getClassName());
	}
}
