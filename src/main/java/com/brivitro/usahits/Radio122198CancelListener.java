/*
 * Runs when the attached dialog is cancelled; only if trackInfoTask is set does it call
 * cancel(true) on it, reset the info scroll and fields, and remove dialog 3, otherwise nothing
 * happens.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

/**
 * Cancels the track info query and removes its progress dialog.
 */
final class Radio122198CancelListener implements DialogInterface.OnCancelListener {
    
    final Radio122198 radio;

     Radio122198CancelListener(Radio122198 activity) {
         radio = activity;
     }

     @Override
     public final void onCancel(DialogInterface dialog) {
         if (radio.trackInfoTask != null) {
             radio.trackInfoTask.cancel(true);
             radio.resetTrackInfoScroll();
             radio.resetTrackInfo();
             radio.removeDialog(3);
         }
     }
}
