/*
 * Pushes the audio service's current playback position into the activity's seek bar and
 * elapsed-time text, then posts the activity's progressRunnable again after one second while
 * playback continues. Each run is a single tick, and the chain of reposts only carries on if the
 * service still reports that it is playing.
 */
package com.brivitro.usahits;

@SuppressWarnings("synthetic-access")
final class Radio122209ProgressUpdater implements Runnable {
	final Radio122209 radio;
	/**
	 * @param radio The activity with the progress to update.
	 */
	Radio122209ProgressUpdater( Radio122209 radio ) {
		this.radio = radio;
	}

	/**
	 * Shows the current position once. It posts progressUpdater again after 1000 ms only while the
	 * service is playing, so updates stop on pause or stop.
	 */
	public final void run() {
		// If the service is not bound, nothing is shown and nothing is reposted, so a later post
		// has to restart the ticks.
		if ( this.radio.audioService != null ) {
			if ( this.radio.seekBar != null ) {
				final int time = this.radio.audioService.getPosition();
				// A position of -1 is shown as 0:00 instead of being formatted.
				if ( time != -1 ) {
					this.radio.seekBar.setProgress( time );
					Radio122209.showTime( this.radio, Radio122209.formatTime( time ) );
				} else {
					this.radio.seekBar.setProgress( time );
					Radio122209.showTime( this.radio, "0:00" ); //$NON-NLS-1$
				}
				// The repost goes through the seek bar's view handler. Once playback stops, the
				// chain ends here.
				if ( this.radio.audioService.isPlaying() ) this.radio.seekBar.postDelayed( this.radio.progressRunnable, 1000 );
			} else {
				// With no progress bar, the display is refreshed instead and the repost goes
				// through timeCurrent.
				Radio122209.usesProgressTime();
				final int time = this.radio.audioService.getPosition();
				if ( time != -1 ) {
					Radio122209.showTime( this.radio, Radio122209.formatTime( time ) );
				} else {
					Radio122209.showTime( this.radio, "0:00" ); //$NON-NLS-1$
				}
				if ( this.radio.audioService.isPlaying() ) this.radio.timeCurrent.postDelayed( this.radio.progressRunnable, 1000 );
			}
		}
	}
}
