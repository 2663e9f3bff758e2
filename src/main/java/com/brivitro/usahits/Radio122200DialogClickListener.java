package com.brivitro.usahits;

import android.content.DialogInterface;

// Button listener for the track-info dialog; clears the showingTrackInfo flag.
final class Radio122200DialogClickListener implements DialogInterface.OnClickListener {

    final Radio122200 radio;

    Radio122200DialogClickListener(Radio122200 radio) {
        this.radio = radio;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button clears the flag the same way; which is ignored.
        radio.showingTrackInfo = false;
    }
}
