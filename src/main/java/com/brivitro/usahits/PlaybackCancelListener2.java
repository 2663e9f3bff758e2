/*
 * Clears the radio's showingTrackInfo flag when the dialog it is attached to is cancelled.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class PlaybackCancelListener2 implements DialogInterface.OnCancelListener {

    final Radio122208 radio;

    PlaybackCancelListener2(Radio122208 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
