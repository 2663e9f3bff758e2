/*
 * Any button click on the dialog clears the activity's showingTrackInfo flag, whichever index n
 * is.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
    final Radio122195 radio;

    DialogOkListener(final Radio122195 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        this.radio.showingTrackInfo = false;
    }
}
