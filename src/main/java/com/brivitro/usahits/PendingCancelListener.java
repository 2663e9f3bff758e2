/*
 * Cancelling the dialog clears showingTrackInfo, the same effect DialogOkListener has on a click.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class PendingCancelListener implements DialogInterface.OnCancelListener {
    final Radio122195 radio;

    PendingCancelListener(final Radio122195 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
