/*
 * Runs when the attached dialog is cancelled; only if infoTask is set does it call cancel(true) on
 * it, clear the track info, hide the refresh progress and remove dialog 3.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

/**
 * Cancels the track info query and removes its progress dialog.
 */
final class Radio122199CancelListener implements DialogInterface.OnCancelListener {
    
    final Radio122199 radio;

     Radio122199CancelListener(Radio122199 activity) {
         radio = activity;
     }

     @Override
     public final void onCancel(DialogInterface dialog) {
         if (radio.infoTask != null) {
             radio.infoTask.cancel(true);
             radio.clearTrackInfo();
             radio.hideRefreshProgress();
             radio.removeDialog(3);
         }
     }
}
