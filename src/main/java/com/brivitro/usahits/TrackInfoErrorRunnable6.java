/*
 * Removes dialog 3 and shows a long unable-to-get-track-info toast, with the activity as context.
 */
package com.brivitro.usahits;

import android.widget.Toast;

final class TrackInfoErrorRunnable6 implements Runnable {
	final Radio122212 radio;
	TrackInfoErrorRunnable6(Radio122212 radio)
	{
		this.radio = radio;
	}
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
