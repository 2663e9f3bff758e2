/*
 * Cancel handler for dialog 3: it cancels pendingMetadataTask with interruption allowed if one
 * exists, then clears that task and pendingItem so a later request starts with no leftover state,
 * and removes the dialog.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

/**
 * Cancelling Radio122193's progress dialog stops the running track info task and drops the dialog.
 */
final class Radio122193ProgressCancelListener implements DialogInterface.OnCancelListener
{
	final Radio122193 radio;

	Radio122193ProgressCancelListener(Radio122193 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (radio.pendingMetadataTask != null)
		{
			radio.pendingMetadataTask.cancel(true);
			radio.pendingMetadataTask = null;
		}
		radio.pendingItem = null;
		radio.removeDialog(3);
	}
}
