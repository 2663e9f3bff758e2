/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.brivitro.usahits;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
  final Radio122187 radio;
	
	TrackInfoErrorRunnable2(final Radio122187 radio) {
	  this.radio = radio;
	}
	
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
