/*
 * Sets up the station screens' action bar: it reads the activity's theme resource, sets the title
 * and up navigation, paints one fixed background colour, gives the station name for share text,
 * and declines every menu item. The one-line methods at the end forward to these under other
 * names, so a station may call any of them. Overloads that share a name can still differ, as
 * setTitle with and without homeAsUp does. Nothing is stored, so the methods may be called in any
 * order and again after recreation.
 */
package com.brivitro.usahits;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up and the station's name for the share text, shared by every station screen.
 */
final class ShareHelper
{
	/** The action bar colour of every station screen. */
	private static final int ACTION_BAR_COLOR = 0xff333333;

	/**
	 * No instances; every member is static.
	 */
	private ShareHelper()
	{
	}

	/**
	 * The theme resource of the activity, or -1 when it cannot be read.
	 */
	static int getThemeId(Context context)
	{
		// Only an Activity has a component name to look up; any other context gives -1.
		if (context instanceof Activity)
		{
			Activity activity = (Activity) context;
			try
			{
				// getThemeResource falls back to the application's theme when the activity
				// declares none, so the result is 0 only when neither names one.
				return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
		}
		return -1;
	}

	static void setupActionBar(ActionBar bar, boolean homeAsUp, CharSequence title)
	{
		// Up display and the home button are switched together, so the arrow that shows is also
		// clickable.
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
		bar.setHomeButtonEnabled(homeAsUp);
		bar.setTitle(title);
	}

	static void applyTheme(Activity activity, ActionBar bar, int themeId)
	{
		applyThemeColors(bar, themeId);
	}

	/**
	 * Called again on every start, so the bar keeps the station's colour after recreation.
	 */
	static void applyThemeColors(ActionBar bar, int themeId)
	{
		// A null bar is skipped; each call sets a new ColorDrawable, so every screen gets the same
		// ACTION_BAR_COLOR.
		if (bar != null)
			bar.setBackgroundDrawable(new ColorDrawable(ACTION_BAR_COLOR));
	}

	/**
	 * The name shared when no track text is known: the station screen's label.
	 */
	static String getStationName(Context context, int themeId)
	{
		// An activity's own title, so each station screen shares its label; any other context
		// falls back to the app_name string.
		if (context instanceof Activity)
			return ((Activity) context).getTitle().toString();
		return context.getString(R.string.app_name);
	}

	/**
	 * Shows the home button as "up" or not, and the logo or the icon.
	 */
	static void setDisplayOptions(ActionBar bar, boolean homeAsUp, boolean useLogo)
	{
		// Unlike setupActionBar, this leaves the home button's enabled state and the title alone.
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
		bar.setDisplayUseLogoEnabled(useLogo);
	}

	static void setTitle(ActionBar bar, CharSequence title)
	{
		bar.setTitle(title);
	}

	/**
	 * The items the station screens leave unhandled. The menus hold none that need more than the
	 * screen itself, so none is handled here.
	 */
	static boolean handleOptionsItem(Activity activity, MenuItem item)
	{
		// Always false, so the caller's own handling or the framework default decides every item.
		return false;
	}
	// Names the stations use for the members above.
	static int getThemeStyle(Context context) { return getThemeId(context); }
	static void applyStyle(ActionBar bar, int themeId) { applyThemeColors(bar, themeId); }
	static void styleActionBar(Activity activity, ActionBar bar, int themeId) { applyTheme(activity, bar, themeId); }
	static boolean handleMenuItem(Activity activity, MenuItem item) { return handleOptionsItem(activity, item); }
	/**
	 * Shares its name with applyTheme(Activity, ActionBar, int); both end in applyThemeColors, so
	 * the result is the same whichever overload is picked.
	 */
	static void applyTheme(ActionBar bar, int themeId) { applyThemeColors(bar, themeId); }
	static String getTitle(Context context, int themeId) { return getStationName(context, themeId); }
	static void updateActionBar(ActionBar bar, int themeId) { applyThemeColors(bar, themeId); }
	static void configureActionBar(ActionBar bar, boolean homeAsUp, CharSequence title) { setupActionBar(bar, homeAsUp, title); }
	static String getDefaultTitle(Context context, int themeId) { return getStationName(context, themeId); }
	static void applyActionBarTheme(Activity activity, ActionBar bar, int themeId) { applyTheme(activity, bar, themeId); }
	static void setActionBarTheme(ActionBar bar, int themeId) { applyThemeColors(bar, themeId); }
	static void configure(ActionBar bar, boolean homeAsUp, CharSequence title) { setupActionBar(bar, homeAsUp, title); }
	static void updateTheme(ActionBar bar, int themeId) { applyThemeColors(bar, themeId); }
	static void applyActionBarStyle(Activity activity, ActionBar bar, int themeId) { applyTheme(activity, bar, themeId); }
	static boolean onOptionsItemSelected(Activity activity, MenuItem item) { return handleOptionsItem(activity, item); }
	static void setup(ActionBar bar, boolean homeAsUp, CharSequence title) { setupActionBar(bar, homeAsUp, title); }
	static void refreshTheme(ActionBar bar, int themeId) { applyThemeColors(bar, themeId); }
	static void setActionBarColor(Activity activity, ActionBar bar, int themeId) { applyTheme(activity, bar, themeId); }
	static boolean handleItem(Activity activity, MenuItem item) { return handleOptionsItem(activity, item); }
	static void applyActionBar(ActionBar bar, boolean homeAsUp, CharSequence title) { setupActionBar(bar, homeAsUp, title); }
	static String getChannelName(Context context, int themeId) { return getStationName(context, themeId); }
	/**
	 * This overload also switches up navigation and the home button through setupActionBar, not
	 * only the title.
	 */
	static void setTitle(ActionBar bar, boolean homeAsUp, CharSequence title) { setupActionBar(bar, homeAsUp, title); }
	static void applyActionBarTheme(ActionBar bar, int themeId) { applyThemeColors(bar, themeId); }
	static void applyThemeColor(Activity activity, ActionBar bar, int themeId) { applyTheme(activity, bar, themeId); }
	static void updateActionBarColor(ActionBar bar, int themeId) { applyThemeColors(bar, themeId); }
	static void styleActionBar(ActionBar bar, int themeId) { applyThemeColors(bar, themeId); }
	/**
	 * Also sets the title and enables the home button, through setupActionBar.
	 */
	static void setDisplayHomeAsUpEnabled(ActionBar bar, boolean homeAsUp, CharSequence title) { setupActionBar(bar, homeAsUp, title); }
	static int loadStyleId(Context context) { return getThemeId(context); }
	static void restoreActionBarColor(ActionBar bar, int themeId) { applyThemeColors(bar, themeId); }
	static void applyActionBarColor(Activity activity, ActionBar bar, int themeId) { applyTheme(activity, bar, themeId); }
}
