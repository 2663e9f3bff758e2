package com.brivitro.usahits;

import android.content.DialogInterface;

// Cancel listener for the info-fetch progress dialog: cancels the background
// fetch and resets the track-info state once the dialog is dismissed.
final class Radio122200TaskCancelListener implements DialogInterface.OnCancelListener {

    final Radio122200 radio;

    Radio122200TaskCancelListener(Radio122200 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no fetch task, canceling leaves the fields and dialog 3 alone. cancel(true) may
        // interrupt the running fetch before the state is reset.
        if (radio.infoTask != null) {
            radio.infoTask.cancel(true);
            Radio122200.resetTrackInfoScroll(radio);
            Radio122200.clearTrackInfo(radio);
            radio.removeDialog(3);
        }
    }
}
