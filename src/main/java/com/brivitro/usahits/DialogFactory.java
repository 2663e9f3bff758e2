/*
 * Both alias methods lead to create. It builds a dialog titled with the app name that shows the
 * activity's title, and its OK button only closes it.
 */
package com.brivitro.usahits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Builds the about dialog (dialog id 0) of the station screens.
 */
final class DialogFactory
{
	private DialogFactory()
	{
	}

	static Dialog create(Activity activity)
	{
		return new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMessage(activity.getTitle())
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
	// Names the stations use for the members above.
	static Dialog createAboutDialog(Activity activity) { return create(activity); }
	/**
	 * The context must be an Activity; any other kind throws ClassCastException.
	 */
	static Dialog createDialog(Context context) { return create((Activity) context); }
}
