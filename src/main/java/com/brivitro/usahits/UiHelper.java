/*
 * Applies the window flags every station screen shares. The alias methods at the end all call
 * setup.
 */
package com.brivitro.usahits;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window defaults every station screen applies in onCreate.
 */
final class UiHelper
{
	private UiHelper()
	{
	}

	/**
	 * The screen stays on while a station screen is in front, so the now-playing view stays readable.
	 */
	static void setup(Activity activity)
	{
		// The flag holds only while this window is visible, so nothing needs clearing when the
		// screen leaves.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	// Names the stations use for the members above.
	static void init(Activity activity) { setup(activity); }
	static void apply(Activity activity) { setup(activity); }
	static void initialize(Activity activity) { setup(activity); }
	static void applyScreenDefaults(Activity activity) { setup(activity); }
	static void applyWindowFlags(Activity activity) { setup(activity); }
	static void applyDefaults(Activity activity) { setup(activity); }
}
