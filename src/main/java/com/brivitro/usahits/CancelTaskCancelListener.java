/*
 * When the dialog is cancelled, stops a running track-info task, interrupting it if needed. It
 * then clears the pending item and task references and removes dialog 3.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class CancelTaskCancelListener implements DialogInterface.OnCancelListener {
    final Radio122211 activity;

    CancelTaskCancelListener(Radio122211 pradio) { this.activity = pradio; }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no task in progress, cancelling the dialog changes nothing.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            Radio122211.clearPendingTrackItem(activity);
            Radio122211.clearTrackInfoTask(activity);
            activity.removeDialog(3);
        }
    }
}
