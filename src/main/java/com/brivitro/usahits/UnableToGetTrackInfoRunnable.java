package com.brivitro.usahits;

import android.widget.Toast;

/**
 * Removes the loading dialog and tells the user that track info could not
 * be retrieved.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	final Radio122203 activity;

	UnableToGetTrackInfoRunnable(Radio122203 activity) {
		this.activity = activity;
	}

    /**
     * Dialog 3 is removed first, so the toast is not shown behind the loading dialog.
     */
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
