/*
 * Supplies the action-bar title for a station screen: an Activity's own title, or the app name for
 * any other Context; styleName is accepted but never read.
 */
package com.brivitro.usahits;

import android.app.Activity;
import android.content.Context;

/**
 * Gives a station screen the title its action bar shows: the screen's own label.
 */
class ActionBarStyler
{
	/**
	 * The style name ("list" on every station screen) is the kind of screen; all of them show their
	 * label.
	 */
	CharSequence getTitle(Context context, String styleName)
	{
		if (context instanceof Activity)
			return ((Activity) context).getTitle();
		// Reached only when the context is not an Activity, which has no title of its own to
		// return.
		return context.getString(R.string.app_name);
	}
	// Names the stations use for the members above.
	CharSequence getStyledTitle(Context context, String styleName) { return getTitle(context, styleName); }
}
