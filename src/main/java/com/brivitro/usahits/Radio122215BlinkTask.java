package com.brivitro.usahits;

import android.view.View;

final class Radio122215BlinkTask implements Runnable {
	
	final Radio122215 radio;
	
	Radio122215BlinkTask(Radio122215 activity) 
	{
		radio = activity;
	}
	
	@Override
	public void run() {
		// Applies blinkVisible and then flips it, so each run alternates the view. Does nothing
		// while timeCurrentView is null.
		if( radio.timeCurrentView != null ) {	// Make the view visible or invisible
			if( radio.blinkVisible )						
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			else
				radio.timeCurrentView.setVisibility(View.INVISIBLE);
			
			radio.blinkVisible = !radio.blinkVisible;
		}
	}
};
