/*
 * On cancel of the loading dialog, an active track-info task is cancelled with interruption, the
 * task and info are cleared, and dialog 3 is removed; without a task nothing happens.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class CancelLoadListener implements DialogInterface.OnCancelListener {
	final Radio122187 radio;
	
	CancelLoadListener(final Radio122187 radio) {
	  this.radio = radio;
	}
	
  public final void onCancel(DialogInterface dialog) {
    if (radio.currentTask != null) {
      radio.currentTask.cancel(true);
      radio.clearTrackInfoTask();
      radio.clearTrackInfo();
      radio.removeDialog(3);
    }
  }
}
