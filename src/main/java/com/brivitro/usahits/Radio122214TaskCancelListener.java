/*
 * When its dialog is cancelled, cancels a running trackInfoTask with interruption, clears the
 * pending item and the task, and removes dialog 3. With no task it does nothing.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class Radio122214TaskCancelListener implements DialogInterface.OnCancelListener {

	final Radio122214 radio;
	
	Radio122214TaskCancelListener(Radio122214 activity)
	{
		radio = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if( radio.trackInfoTask != null ) {							
			radio.trackInfoTask.cancel( true );
			radio.clearPendingTrackItem();
			radio.clearTrackInfoTask();
			radio.removeDialog(3);
		}
	}
};
