/*
 * Sets showingTrackInfo to false when any button of the attached dialog is clicked, whatever its
 * id.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Radio122184 radio;

    DialogClickListener(Radio122184 radio) {
        this.radio = radio;
    }

    public final void onClick(DialogInterface dialog, int id) {
        this.radio.showingTrackInfo = false;
    }
}
