package com.brivitro.usahits;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog stops any pending info task and clears the track-info state and
 * progress UI.
 */
final class ProgressCancelListener4 implements DialogInterface.OnCancelListener
{
    final Radio122197 radio;
    
    ProgressCancelListener4(final Radio122197 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        if (this.radio.infoTask != null) {
            this.radio.infoTask.cancel(true);
            this.radio.resetTrackInfo();
            this.radio.hideRefreshProgress();
            this.radio.removeDialog(3);
        }
    }
}
