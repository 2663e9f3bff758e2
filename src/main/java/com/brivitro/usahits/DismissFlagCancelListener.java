/*
 * Cancelling the dialog clears showingTrackInfo, the same effect ClearFlagClickListener has on a
 * button click.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class DismissFlagCancelListener implements DialogInterface.OnCancelListener {
    final Radio122211 activity;

    DismissFlagCancelListener(Radio122211 pradio) { this.activity = pradio; }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
