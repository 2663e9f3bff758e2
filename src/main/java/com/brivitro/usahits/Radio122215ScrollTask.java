package com.brivitro.usahits;

import android.widget.ScrollView;

final class Radio122215ScrollTask implements Runnable {
	
	final Radio122215 radio;
	final ScrollView scrollView;
	
	Radio122215ScrollTask(Radio122215 activity, ScrollView view) 
	{
		radio = activity;
		scrollView = view;
	}
	
	@Override
	public void run() {
		// Restores the saved vertical offset trackInfoScrollY. The horizontal offset goes back to
		// 0.
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
};
