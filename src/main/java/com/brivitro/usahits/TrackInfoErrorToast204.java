/*
 * Runnable for a failed track info lookup. It removes dialog 3 and shows a long Toast with the
 * unable_to_get_track_info text, using the radio as the Context.
 */
package com.brivitro.usahits;

import android.widget.Toast;

final class TrackInfoErrorToast204 implements Runnable {
    final Radio122204 radio;

    TrackInfoErrorToast204(Radio122204 radio) {
        this.radio = radio;
    }
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
