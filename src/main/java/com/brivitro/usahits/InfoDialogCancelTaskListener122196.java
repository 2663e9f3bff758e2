/*
 * When the progress dialog is cancelled, stops any running track-info task and undoes the loading
 * UI state.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class InfoDialogCancelTaskListener122196 implements DialogInterface.OnCancelListener
{
    final Radio122196 radio;
    
    InfoDialogCancelTaskListener122196(final Radio122196 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        // Nothing is reset when no task exists; cancel(true) also interrupts a task that is
        // already running.
        if (this.radio.trackInfoTask != null) {
            this.radio.trackInfoTask.cancel(true);
            this.radio.resetTrackInfo();
            this.radio.hideActionProgress();
            this.radio.removeDialog(3);
        }
    }
}
