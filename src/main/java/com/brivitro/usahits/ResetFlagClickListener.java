/*
 * Clears the activity's showingTrackInfo flag on any button click in the dialog; which button was
 * pressed is ignored.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class ResetFlagClickListener implements
        DialogInterface.OnClickListener {
    final Radio122203 activity;

    ResetFlagClickListener(Radio122203 activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
