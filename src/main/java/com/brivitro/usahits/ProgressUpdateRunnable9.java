/*
 * Shows the playback position and, while the service reports playing, reposts
 * radio.progressUpdater after 1000 ms, so the loop ends once playback stops.
 */
package com.brivitro.usahits;

final class ProgressUpdateRunnable9 implements Runnable {
	final Radio122213 radio;
	ProgressUpdateRunnable9(Radio122213 radio)
	{
		this.radio = radio;
	}
	@Override
	public final void run()
	{
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				// Update progress bar and time
				int pos = radio.audioService.getPosition();
				// A position of -1 still goes to the seek bar as is, but the time reads 0:00.
				if (pos != -1) {
					radio.seekBar.setProgress(pos);
					radio.setTimeText(TimeFormatter.formatTime(pos));
				} else {
					radio.seekBar.setProgress(pos);
					radio.setTimeText("0:00");
				}
				// Continue updating if playing
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
				}
			} else {
				// No seek bar - only update the
				// time display
				radio.syncPlaybackState();
				int pos = radio.audioService.getPosition();
				if (pos != -1) {
					radio.setTimeText(TimeFormatter.formatTime(pos));
				} else {
					radio.setTimeText("0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.currentTimeView.postDelayed(radio.progressUpdater, 1000L);
				}
			}
		}
	}
}
