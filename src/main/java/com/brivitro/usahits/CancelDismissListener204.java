/*
 * Clears the radio's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled, for example with the back key.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class CancelDismissListener204 implements DialogInterface.OnCancelListener {
    final Radio122204 radio;

    CancelDismissListener204(Radio122204 radio) {
        this.radio = radio;
    }
    @Override
    public final void onCancel(DialogInterface dialog) {
        this.radio.showingTrackInfo = false;
    }
}
