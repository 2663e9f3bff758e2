/*
 * Clears the radio's showingTrackInfo flag when a button of the dialog it is attached to is
 * clicked.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class PlaybackClickListener implements DialogInterface.OnClickListener {

    final Radio122208 radio;

    PlaybackClickListener(Radio122208 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
