/*
 * On dialog cancel, a non-null pendingTask is cancelled with true, the pending track info and task
 * are cleared, and dialog 3 is removed; otherwise nothing happens.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
	final Radio122212 radio;
	CancelTaskListener(Radio122212 radio)
	{
		this.radio = radio;
	}
	@Override
	public final void onCancel(DialogInterface what)
	{
		if (radio.pendingTask != null) {
			radio.pendingTask.cancel(true);
			radio.clearPendingTrackInfo();
			radio.clearTrackInfoTask();
			radio.removeDialog(3);
		}
	}
}
