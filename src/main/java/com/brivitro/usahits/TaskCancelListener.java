/*
 * On dialog cancel, stops Radio122201's track info task with cancel(true), resets the saved
 * scroll, clears the pending info and removes dialog 3. When no task exists, nothing happens.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
	final Radio122201 radio;

	TaskCancelListener(Radio122201 r) {
		radio = r;
	}

	public final void onCancel(DialogInterface dialog) {
		// Cancel track info task if running
		if (radio.infoTask != null) {
			radio.infoTask.cancel(true);

			Radio122201.resetTrackInfoScroll(radio);
			
			Radio122201.clearPendingTrackInfo(radio);
			
			radio.removeDialog(3);
		}
	}
}
