/*
 * Clears showingTrackInfo on any dialog button click, whatever the value of which, the same as the
 * cancel path does.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class Radio122192DialogClickListener implements DialogInterface.OnClickListener {
    final Radio122192 radio;

    Radio122192DialogClickListener(Radio122192 radio) { this.radio = radio; }

    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
