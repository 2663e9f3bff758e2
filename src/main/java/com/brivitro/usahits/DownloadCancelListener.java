/*
 * On cancelling the dialog, any running fetchTask is cancelled with interruption. Then the
 * track-info task and pending info are cleared and dialog 3 is removed.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class DownloadCancelListener implements DialogInterface.OnCancelListener {
    final Radio122184 radio;

    DownloadCancelListener(Radio122184 radio) {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialog) {
        // With no fetchTask, cancelling changes nothing here, not even dialog 3.
        if (this.radio.fetchTask != null) {
            this.radio.fetchTask.cancel(true);
            Radio122184.clearTrackInfoTask(this.radio);
            Radio122184.clearPendingTrackInfo(this.radio);
            this.radio.removeDialog(3);
        }
    }
}
