/*
 * Clears both halves of a pending track info request, the task and its item, when the wait dialog
 * is cancelled.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

/**
 * Cancelling Radio122216's progress dialog stops the running track info task and drops the dialog.
 */
final class Radio122216ProgressCancelListener implements DialogInterface.OnCancelListener
{
	final Radio122216 radio;

	Radio122216ProgressCancelListener(Radio122216 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (radio.trackInfoTask != null)
		{
			// The true argument asks for the running thread to be interrupted as well.
			radio.trackInfoTask.cancel(true);
			radio.trackInfoTask = null;
		}
		radio.trackInfoItem = null;
		radio.removeDialog(3);
	}
}
