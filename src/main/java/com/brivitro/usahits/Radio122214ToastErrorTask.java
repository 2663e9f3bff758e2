/*
 * Removes dialog 3 and shows a long toast from the unable_to_get_track_info string.
 */
package com.brivitro.usahits;

import android.widget.Toast;

final class Radio122214ToastErrorTask implements Runnable {
	
	final Radio122214 radio;
	
	Radio122214ToastErrorTask(Radio122214 activity)
	{
		radio = activity;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);

    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
