package com.brivitro.usahits;

@SuppressWarnings("synthetic-access")
final class ProgressTicker22 implements Runnable {
	final Radio122210 radio;
	/**
	 * @param radio
	 *            The activity with the progress to update.
	 */
	ProgressTicker22( Radio122210 radio ) {
		this.radio = radio;
	}
	
	/**
	 * Shows the current position once. It posts progressUpdater again after 1000 ms only while the
	 * service is playing, so updates stop on pause or stop.
	 */
	public final void run() {
		if ( this.radio.audioService != null ) {
			if ( this.radio.seekBar != null ) {
				final int time = this.radio.audioService.getPosition();
				// A position of -1 is shown as 0:00 instead of being formatted.
				if ( time != -1 ) {
					this.radio.seekBar.setProgress( time );
					this.radio.setTimeText( TimeFormatter.formatTime( time ) );
				} else {
					this.radio.seekBar.setProgress( time );
					this.radio.setTimeText( "0:00" ); //$NON-NLS-1$
				}
				if ( this.radio.audioService.isPlaying() )
					this.radio.seekBar.postDelayed( this.radio.tickRunnable, 1000 );
			} else {
				// With no progress bar, the display is refreshed instead and the repost goes
				// through timeCurrent.
				final int time = this.radio.audioService.getPosition();
				if ( time != -1 ) {
					this.radio.setTimeText( TimeFormatter.formatTime( time ) );
				} else {
					this.radio.setTimeText( "0:00" ); //$NON-NLS-1$
				}
				if ( this.radio.audioService.isPlaying() )
					this.radio.timeCurrent.postDelayed( this.radio.tickRunnable, 1000 );
			}
		}
	}
}
