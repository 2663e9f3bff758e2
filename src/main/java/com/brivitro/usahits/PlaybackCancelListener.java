/*
 * Sets showingTrackInfo to false when the attached dialog is cancelled, such as by the back key.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class PlaybackCancelListener implements DialogInterface.OnCancelListener {
    final Radio122184 radio;

    PlaybackCancelListener(Radio122184 radio) {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialog) {
        this.radio.showingTrackInfo = false;
    }
}
