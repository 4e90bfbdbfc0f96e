/*
 * Shows the activity_info layout and nothing else, so it holds no state and handles no input.
 */
package it.calvirel.acucycle;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that shows the app's name and how to use it.
 */
public class InfoActivity extends Activity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_info);
	}
}
