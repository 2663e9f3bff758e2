/*
 * Clears Radio122207's showingTrackInfo flag when the attached dialog is cancelled.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class RadioCancelListener implements DialogInterface.OnCancelListener {
    final Radio122207 radio;

    RadioCancelListener(Radio122207 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
