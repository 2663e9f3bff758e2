/*
 * Links a dialog's cancel event to the running AsyncTask of a Radio122202 activity and undoes the
 * track info state set up for that task.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * Cancels the pending task when the loading dialog is cancelled.
 */
final class CancelCacheDialogListener implements
        DialogInterface.OnCancelListener {
    final Radio122202 activity;

    CancelCacheDialogListener(Radio122202 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Radio122202 radio = activity;
        AsyncTask<?, ?, ?> task = radio.currentTask;
        // With no current task nothing is reset, and dialog 3 is not removed by this listener
        // either.
        if (task != null) {
            // cancel(true) allows the worker thread to be interrupted.
            task.cancel(true);
            Radio122202.resetTrackInfoScroll(activity);
            Radio122202.clearTrackInfoRequest(activity);
            radio.removeDialog(3);
        }
    }
}
