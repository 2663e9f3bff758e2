/*
 * Clears showingTrackInfo when the dialog is cancelled, so the activity stops treating track info
 * as displayed.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class Radio122192DialogCancelListener implements DialogInterface.OnCancelListener {
    final Radio122192 radio;

    Radio122192DialogCancelListener(Radio122192 radio) { this.radio = radio; }

    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
