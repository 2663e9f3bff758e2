/*
 * When its dialog is cancelled, cancels a running trackInfoLoadTask with interruption, clears the
 * pending item and the task, and removes dialog 3. With no task it does nothing.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class Radio122215TaskCancelListener implements DialogInterface.OnCancelListener {

	final Radio122215 radio;
	
	Radio122215TaskCancelListener(Radio122215 activity)
	{
		radio = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if( radio.trackInfoLoadTask != null ) {							
			radio.trackInfoLoadTask.cancel( true );
			radio.clearPendingTrackItem();
			radio.clearTrackInfoTask();
			radio.removeDialog(3);
		}
	}
};
