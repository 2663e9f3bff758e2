/*
 * Dialog button handler that clears showingTrackInfo. It ignores `which`, so every button it is
 * set on acts the same way.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class DialogOkListener205 implements DialogInterface.OnClickListener {
    final Radio122205 radio;

    DialogOkListener205(Radio122205 radio) {
        this.radio = radio;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.radio.showingTrackInfo = false;
    }
}
