/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained; no other
 * track-info state is changed.
 */
package com.brivitro.usahits;

import android.widget.Toast;

final class TrackInfoErrorRunnable5 implements Runnable {
    final Radio122211 activity;

    TrackInfoErrorRunnable5(Radio122211 radio) {
        this.activity = radio;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
