/*
 * Does two things in order, removeDialog(3) and then a long toast of unable_to_get_track_info, and
 * changes no field of the activity.
 */
package com.brivitro.usahits;

import android.widget.Toast;

/**
 * Closes Radio122217's progress dialog and says in a toast that there is no track info to show.
 */
final class Radio122217NoTrackNotifier implements Runnable
{
	final Radio122217 radio;

	Radio122217NoTrackNotifier(Radio122217 radio)
	{
		this.radio = radio;
	}

	@Override
	public void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
