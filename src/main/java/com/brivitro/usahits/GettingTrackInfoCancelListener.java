/*
 * Clears the task and item fields so the activity holds no stale request, then removes dialog 3 so
 * that a later request builds it afresh.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

/**
 * Cancelling Radio122183's progress dialog stops the running track info task and drops the dialog.
 */
final class GettingTrackInfoCancelListener implements DialogInterface.OnCancelListener
{
	final Radio122183 radio;

	GettingTrackInfoCancelListener(Radio122183 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (radio.trackInfoTask != null)
		{
			radio.trackInfoTask.cancel(true);
			radio.trackInfoTask = null;
		}
		radio.gettingTrackInfoItem = null;
		radio.removeDialog(3);
	}
}
