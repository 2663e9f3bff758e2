/*
 * Clears the pending request, both pendingTask and pendingItem, when the wait dialog is cancelled.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

/**
 * Cancelling Radio122217's progress dialog stops the running track info task and drops the dialog.
 */
final class Radio122217ProgressCancelListener implements DialogInterface.OnCancelListener
{
	final Radio122217 radio;

	Radio122217ProgressCancelListener(Radio122217 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (radio.pendingTask != null)
		{
			// The true argument asks for the running thread to be interrupted as well.
			radio.pendingTask.cancel(true);
			radio.pendingTask = null;
		}
		radio.pendingItem = null;
		radio.removeDialog(3);
	}
}
