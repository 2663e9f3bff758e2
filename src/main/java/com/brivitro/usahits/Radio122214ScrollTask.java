/*
 * Scrolls the given ScrollView to the activity's saved trackInfoScrollY, keeping x at 0.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class Radio122214ScrollTask implements Runnable {
	
	final Radio122214 radio;
	final ScrollView scrollView;
	
	Radio122214ScrollTask(Radio122214 activity, ScrollView view) 
	{
		radio = activity;
		scrollView = view;
	}
	
	@Override
	public void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
};
