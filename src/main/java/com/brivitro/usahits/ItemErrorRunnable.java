package com.brivitro.usahits;

import android.widget.Toast;

/**
 * Lets user know that we were unable to fetch info.
 */
final class ItemErrorRunnable implements Runnable {
	final Radio122202 radio;

	ItemErrorRunnable(Radio122202 r) {
		radio = r;
	}

	/**
	 * Dialog 3 is always dismissed before the failure is reported with a long toast.
	 */
	public final void run() {
    	radio.removeDialog(3);

    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
