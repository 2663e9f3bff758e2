/*
 * Cancels a Radio122203 activity's pending AsyncTask when a dialog is cancelled, then resets the
 * track info scroll and request and removes dialog 3.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;
import android.os.AsyncTask;

final class CancelTrackInfoDialogListener implements
        DialogInterface.OnCancelListener {
    final Radio122203 activity;

    CancelTrackInfoDialogListener(Radio122203 activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
        Radio122203 radio = activity;
        AsyncTask<?, ?, ?> task = radio.pendingTask;
        // With no pending task the callback does nothing, leaving dialog 3 to other code.
        if (task != null) {
            task.cancel(true);
            Radio122203
                    .resetTrackInfoScroll(activity);
            Radio122203.clearTrackInfoRequest(activity);
            radio.removeDialog(3);
        }
    }
}
