/*
 * When the dialog is cancelled, cancels Radio122207's loadingTask, resets scroll and loading
 * state, and removes dialog 3.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class RadioCancelTaskListener implements DialogInterface.OnCancelListener {
    final Radio122207 radio;

    RadioCancelTaskListener(Radio122207 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Nothing happens when no loadingTask exists.
        if (radio.loadingTask != null) {
            radio.loadingTask.cancel(true);
            Radio122207.resetTrackInfoScroll(radio);
            Radio122207.resetLoadingState(radio);
            radio.removeDialog(3);
        }
    }
}
