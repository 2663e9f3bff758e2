/*
 * Clears the Radio122191 activity's showingTrackInfo flag when the dialog it listens to is
 * cancelled; nothing else changes.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

class DismissCancelListenerAlt implements DialogInterface.OnCancelListener {
    final Radio122191 radio;

    DismissCancelListenerAlt(Radio122191 host) {
        this.radio = host;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.radio.showingTrackInfo = false;
    }
}
