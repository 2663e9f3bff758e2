/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.brivitro.usahits;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio122184 radio;

    TrackInfoErrorRunnable(Radio122184 radio) {
        this.radio = radio;
    }

    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
