/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.brivitro.usahits;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    final Radio122192 radio;

    ToastErrorRunnable(Radio122192 radio) { this.radio = radio; }

    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
