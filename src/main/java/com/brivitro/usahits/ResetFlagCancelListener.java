/*
 * Clears the activity's showingTrackInfo flag whenever the dialog is cancelled, so the activity no
 * longer counts the track info dialog as shown.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class ResetFlagCancelListener implements
        DialogInterface.OnCancelListener {
    final Radio122203 activity;

    ResetFlagCancelListener(Radio122203 activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
