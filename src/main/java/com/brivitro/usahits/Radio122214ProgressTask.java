package com.brivitro.usahits;

/**
 * Updates the position display once per run and reposts itself every 1000 ms while audio plays.
 * Once playback stops, it is not rescheduled.
 */
final class Radio122214ProgressTask implements Runnable {
	
	final Radio122214 radio;
	
	Radio122214ProgressTask(Radio122214 activity) 
	{
		radio = activity;
	}
	
	@Override
	public void run() {
    	if( radio.audioService != null ) {
    		if( radio.seekBar != null ) {	// Only if we have a seek bar
				int pos = radio.audioService.getPosition();
			
				if( pos != -1 ) {	// Update the position
					radio.seekBar.setProgress( pos );
	
					radio.setTimeText( TimeFormatter.formatTime( pos ) );
				}
				else {	// Reset to start
					radio.seekBar.setProgress( pos );
	
					radio.setTimeText( "0:00" );
				}
    		

				if( radio.audioService.isPlaying() ) {
					radio.seekBar.postDelayed( radio.progressRunnable, 1000 );	// Update every second
				}
    		}
    		else {
    			// Without a seek bar only the time text is updated, and timeCurrent carries the
    			// repost.
    			radio.syncPlaybackState();
    			
    			int pos = radio.audioService.getPosition();
    			
				if( pos != -1 ) {	// Update the position
					radio.setTimeText( TimeFormatter.formatTime( pos ) );
				}
				else {	// Reset to start
					radio.setTimeText( "0:00" );
				}
				
				if( radio.audioService.isPlaying() ) {
					radio.timeCurrent.postDelayed( radio.progressRunnable, 1000 );
				}    			
    		}
    	}
	}
};
