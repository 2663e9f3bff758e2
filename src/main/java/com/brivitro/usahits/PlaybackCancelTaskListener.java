/*
 * When the dialog is cancelled, cancels the running infoTask, resets the scroll and loading state,
 * and removes dialog 3.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class PlaybackCancelTaskListener implements DialogInterface.OnCancelListener {

    final Radio122208 radio;

    PlaybackCancelTaskListener(Radio122208 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no infoTask, cancelling does nothing.
        if (radio.infoTask != null) {
            radio.infoTask.cancel(true);
            Radio122208.resetTrackInfoScroll(radio);
            Radio122208.resetLoadingState(radio);
            radio.removeDialog(3);
        }
    }
}
