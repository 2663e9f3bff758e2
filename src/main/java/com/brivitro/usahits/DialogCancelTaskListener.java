/*
 * Handles cancelling the progress dialog of a track info lookup. It stops the running info task,
 * resets the track info scroll and fields, and removes dialog 3.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class DialogCancelTaskListener
        implements android.content.DialogInterface.OnCancelListener {

    final Radio122206 activity;

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        // With no stored task nothing is reset, and dialog 3 is not removed here.
        if(activity.infoTask != null) {
            activity.infoTask.cancel(true);
            activity.resetTrackInfoScroll();
            activity.clearTrackInfo();
            activity.removeDialog(3);
        }
    }

    DialogCancelTaskListener(Radio122206 radio122206) {
        activity = radio122206;
    }
}
