/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched. It touches
 * views, so it belongs on the main thread.
 */
package com.brivitro.usahits;

import android.widget.Toast;

final class TrackInfoErrorRunnable4
        implements Runnable {

    final Radio122206 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorRunnable4(Radio122206 radio122206) {
        activity = radio122206;
    }
}
