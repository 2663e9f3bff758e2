/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * activity as context.
 */
package com.brivitro.usahits;

import android.widget.Toast;

class UnableTrackInfoToastTask implements Runnable {
    final Radio122190 radio;

    UnableTrackInfoToastTask(Radio122190 host) {
        this.radio = host;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
