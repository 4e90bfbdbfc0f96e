/*
 * Resolves the launcher activity from the package manager's launch intent and builds it through
 * Robolectric the way a launcher start would. It then prints the activity's class and the wheel's
 * angle once the opening turn has run.
 */
package it.calvirel.acucycle;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher does, with Robolectric as its host, and prints the screen that is
 * up and the wheel's angle. Run by README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
	@Test
	public void launch() throws Exception {
		final Application APP = RuntimeEnvironment.getApplication();
		final Intent LAUNCH = APP.getPackageManager().getLaunchIntentForPackage(APP.getPackageName());
		// The class is taken from the intent, so whatever the manifest marks as launcher is what
		// runs.
		final Class<? extends Activity> SCREEN = Class.forName(LAUNCH.getComponent().getClassName()).asSubclass(Activity.class);
		final Activity ACTIVITY = Robolectric.buildActivity(SCREEN, LAUNCH).setup().get();
		// Lets the opening turn to the hour play to its end.
		MainActivityTest.idle();

		System.out.println("Screen: " + ACTIVITY.getClass().getName());
		// The cast assumes the launcher activity is MainActivity; any other activity would throw
		// ClassCastException here.
		System.out.println("Wheel angle: " + ((MainActivity) ACTIVITY).getFromDegrees() + " degrees");
	}
}
