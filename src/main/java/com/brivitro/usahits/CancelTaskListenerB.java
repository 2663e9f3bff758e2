/*
 * On dialog cancel, if currentTask exists it is cancelled with true, the pending track info and
 * task are cleared, and dialog 3 is removed; otherwise nothing happens.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class CancelTaskListenerB implements DialogInterface.OnCancelListener {
	final Radio122213 radio;
	CancelTaskListenerB(Radio122213 radio)
	{
		this.radio = radio;
	}
	@Override
	public final void onCancel(DialogInterface what)
	{
		if (radio.currentTask != null) {
			radio.currentTask.cancel(true);
			radio.clearPendingTrackInfo();
			radio.clearTrackInfoTask();
			radio.removeDialog(3);
		}
	}
}
