/*
 * Holds two app-wide helpers. One is a first-run flag kept in private shared preferences, which
 * reads true until set otherwise. The other is cleanMemory, which requests garbage collection and
 * then waits 128 ms.
 */
package it.calvirel.acucycle;

import android.app.Application;

/**
 * Application main class
 */
public class MainApplication extends Application {
	private final String FIRST_RUN = "firstrun";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public boolean isFirstRun() {
		return getSharedPreferences("acucycle.pref", MODE_PRIVATE).getBoolean(
				FIRST_RUN, true);
	}

	public void setFirstRun(final boolean firstRun) {
		getSharedPreferences("acucycle.pref", MODE_PRIVATE).edit()
				.putBoolean(FIRST_RUN, firstRun).commit();
	}

	/**
	 * Static and synchronized, so concurrent callers run one after another; an interrupt only ends
	 * the wait early.
	 */
	public synchronized static void cleanMemory() {
		Runtime.getRuntime().gc();
		try {
			Thread.sleep(128);
		} catch (InterruptedException ignored) {
		}
	}
}
