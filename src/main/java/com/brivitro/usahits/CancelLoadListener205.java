/*
 * When the attached dialog is cancelled, stops the running track info task, allowing interruption.
 * It then resets the scroll position, clears the track info and removes dialog 3. With no task
 * set, it does nothing.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class CancelLoadListener205 implements DialogInterface.OnCancelListener {
    final Radio122205 radio;

    CancelLoadListener205(Radio122205 radio) {
        this.radio = radio;
    }
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.radio.trackInfoTask != null) {
            this.radio.trackInfoTask.cancel(true);
            this.radio.resetTrackInfoScroll();
            this.radio.clearTrackInfo();
            this.radio.removeDialog(3);
        }
    }
}
