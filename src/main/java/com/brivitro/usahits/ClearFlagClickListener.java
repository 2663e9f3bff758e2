/*
 * A click on any of the dialog's buttons clears showingTrackInfo, whichever button was pressed.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class ClearFlagClickListener implements DialogInterface.OnClickListener {
    final Radio122211 activity;

    ClearFlagClickListener(Radio122211 pradio) { this.activity = pradio; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
