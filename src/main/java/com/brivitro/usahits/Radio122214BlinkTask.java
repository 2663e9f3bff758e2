package com.brivitro.usahits;

import android.view.View;

final class Radio122214BlinkTask implements Runnable {
	
	final Radio122214 radio;
	
	Radio122214BlinkTask(Radio122214 activity) 
	{
		radio = activity;
	}
	
	@Override
	public void run() {
		// Applies dirty and then flips it, so each run alternates the view. Does nothing
		// while timeCurrent is null.
		if( radio.timeCurrent != null ) {	// Make the view visible or invisible
			if( radio.blinkVisible )						
				radio.timeCurrent.setVisibility(View.VISIBLE);
			else
				radio.timeCurrent.setVisibility(View.INVISIBLE);
			
			radio.blinkVisible = !radio.blinkVisible;
		}
	}
};
