/*
 * Clears the Radio122190 activity's showingTrackInfo flag when the dialog it listens to is
 * cancelled; nothing else changes.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

class DismissCancelListener implements DialogInterface.OnCancelListener {
    final Radio122190 radio;

    DismissCancelListener(Radio122190 host) {
        this.radio = host;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.radio.showingTrackInfo = false;
    }
}
