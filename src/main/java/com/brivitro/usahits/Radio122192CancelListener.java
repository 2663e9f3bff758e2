/*
 * On dialog cancel with a track-info task present, it interrupts the task, saves the playlist and
 * preferences, and removes dialog 3; with no task it does nothing.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class Radio122192CancelListener implements DialogInterface.OnCancelListener {
    final Radio122192 radio;

    Radio122192CancelListener(Radio122192 radio) { this.radio = radio; }

    public final void onCancel(final DialogInterface dialog) {
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            radio.savePlaylist();
            radio.savePreferences();
            radio.removeDialog(3);
        }
    }
}
