/*
 * When the dialog is cancelled while a track-info task exists, it interrupts that task, saves the
 * playlist and list state, and removes dialog 3; otherwise nothing happens.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class Radio122191CancelListener implements DialogInterface.OnCancelListener {
    final Radio122191 radio;

    Radio122191CancelListener(Radio122191 radio) { this.radio = radio; }

    public final void onCancel(final DialogInterface dialog) {
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            radio.savePlaylist();
            radio.saveListState();
            radio.removeDialog(3);
        }
    }
}
