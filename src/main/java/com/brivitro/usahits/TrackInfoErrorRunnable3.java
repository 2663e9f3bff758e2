package com.brivitro.usahits;

import android.widget.Toast;

/**
 * When track info cannot be fetched, removes dialog 3 and shows the unable_to_get_track_info
 * message as a long toast.
 */
final class TrackInfoErrorRunnable3 implements Runnable {
    final Radio122195 radio;

    TrackInfoErrorRunnable3(final Radio122195 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
