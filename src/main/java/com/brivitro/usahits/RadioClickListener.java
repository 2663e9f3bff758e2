/*
 * Clears Radio122207's showingTrackInfo flag when a button in the attached dialog is clicked.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class RadioClickListener implements DialogInterface.OnClickListener {
    final Radio122207 radio;

    RadioClickListener(Radio122207 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
