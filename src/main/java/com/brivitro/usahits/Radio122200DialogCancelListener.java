package com.brivitro.usahits;

import android.content.DialogInterface;

// Clears the showingTrackInfo flag when the track-info dialog is canceled.
final class Radio122200DialogCancelListener implements DialogInterface.OnCancelListener {

    final Radio122200 radio;

    Radio122200DialogCancelListener(Radio122200 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or an outside touch cancels without any button click, so the flag is cleared here
        // too.
        radio.showingTrackInfo = false;
    }
}
