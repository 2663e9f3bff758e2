/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.brivitro.usahits;

import android.widget.Toast;

final class PlaybackTrackErrorTask implements Runnable {

    final Radio122208 radio;

    PlaybackTrackErrorTask(Radio122208 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
