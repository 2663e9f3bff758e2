/*
 * Offers one static hook per activity lifecycle event, each with an empty body; every alias below
 * delegates to one of the eight hooks, so work added to a hook reaches all of its names at once.
 */
package com.brivitro.usahits;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the lifecycle hooks every station screen calls. The screens hand them their
 * content layout, the place of an ad banner, which is not rebuilt; no other work of theirs is
 * visible to the code, so the hooks do nothing.
 */
final class ActivityLifecycleHelper
{
	/**
	 * Private, so the class is used only through its static methods and never instantiated.
	 */
	private ActivityLifecycleHelper()
	{
	}

	/**
	 * The only hook that takes the content layout; initialize, attach, attachContent, setup and
	 * setupContent all forward here with it.
	 */
	static void onCreate(Activity activity, LinearLayout contentLayout)
	{
	}

	static void onStart(Activity activity)
	{
	}

	static void onResume(Activity activity)
	{
	}

	static void onPause(Activity activity)
	{
	}

	static void onStop(Activity activity)
	{
	}

	static void onDestroy(Activity activity)
	{
	}

	static void onBackPressed(Activity activity)
	{
	}

	/**
	 * Takes no activity, unlike the others, so its aliases restart, onActivityRestart and
	 * onRestarted take none either.
	 */
	static void onRestart()
	{
	}
	// Names the stations use for the members above.
	static void onActivityCreate(Activity activity, LinearLayout contentLayout) { onCreate(activity, contentLayout); }
	static void onActivityStart(Activity activity) { onStart(activity); }
	static void onActivityResume(Activity activity) { onResume(activity); }
	static void onActivityPause(Activity activity) { onPause(activity); }
	static void onActivityStop(Activity activity) { onStop(activity); }
	/**
	 * onActivityStopped and onStopped reach the same hook as onActivityStop, so all three behave
	 * alike.
	 */
	static void onActivityStopped(Activity activity) { onStop(activity); }
	static void onActivityDestroy(Activity activity) { onDestroy(activity); }
	static void onActivityBackPressed(Activity activity) { onBackPressed(activity); }
	static void restart() { onRestart(); }
	/**
	 * backPressed and onActivityBackPressed both land in onBackPressed.
	 */
	static void backPressed(Activity activity) { onBackPressed(activity); }
	static void initialize(Activity activity, LinearLayout contentLayout) { onCreate(activity, contentLayout); }
	static void destroy(Activity activity) { onDestroy(activity); }
	static void pause(Activity activity) { onPause(activity); }
	static void resume(Activity activity) { onResume(activity); }
	static void start(Activity activity) { onStart(activity); }
	static void stop(Activity activity) { onStop(activity); }
	static void onActivityRestart() { onRestart(); }
	static void attach(Activity activity, LinearLayout contentLayout) { onCreate(activity, contentLayout); }
	static void attachContent(Activity activity, LinearLayout contentLayout) { onCreate(activity, contentLayout); }
	static void onStarted(Activity activity) { onStart(activity); }
	static void onResumed(Activity activity) { onResume(activity); }
	static void onPaused(Activity activity) { onPause(activity); }
	static void onStopped(Activity activity) { onStop(activity); }
	static void onDestroyed(Activity activity) { onDestroy(activity); }
	static void onRestarted() { onRestart(); }
	static void setup(Activity activity, LinearLayout contentLayout) { onCreate(activity, contentLayout); }
	static void setupContent(Activity activity, LinearLayout contentLayout) { onCreate(activity, contentLayout); }
}
