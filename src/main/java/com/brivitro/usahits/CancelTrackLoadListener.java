/*
 * When the dialog is cancelled, stops any running track-info fetch, clears the activity's fetch
 * task and track info, and removes dialog 3. If there is no fetch task, it does nothing.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

class CancelTrackLoadListener implements DialogInterface.OnCancelListener {
    final Radio122190 radio;

    CancelTrackLoadListener(Radio122190 host) {
        this.radio = host;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.radio.trackInfoFetchTask != null) {
            this.radio.trackInfoFetchTask.cancel(true);
            Radio122190.clearTrackInfoTask(this.radio);
            Radio122190.clearTrackInfo(this.radio);
            this.radio.removeDialog(3);
        }
    }
}
