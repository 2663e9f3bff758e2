/*
 * Cancelling the dialog stops a running track-info task, saves the playlist and preferences and
 * removes dialog 3.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class CancelLoadListener2 implements DialogInterface.OnCancelListener {
    final Radio122195 radio;

    CancelLoadListener2(final Radio122195 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        // When no task is set, this listener neither saves nor removes dialog 3.
        if (this.radio.trackInfoTask != null) {
            this.radio.trackInfoTask.cancel(true);
            this.radio.savePlaylist();
            this.radio.savePreferences();
            this.radio.removeDialog(3);
        }
    }
}
