/*
 * Updates the elapsed-time display from the audio service's position on each run, and while
 * playback goes on it reposts radio.progressUpdater one second later. With a seek bar, both the
 * bar and the time text update. Without one, only the text updates and the repost goes through
 * timeCurrentView.
 */
package com.brivitro.usahits;

final class PlaybackProgressRunnable implements Runnable {
	final Radio122202 radio;

	PlaybackProgressRunnable(Radio122202 r) {
		radio = r;
	}

	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				int t = radio.audioService.getPosition();
				// A position of -1 is shown as 0:00.
				if (t != -1) {
					radio.seekBar.setProgress(t);
					radio.setTimeText(TimeFormatter.format(t));
				}
				else {
					radio.seekBar.setProgress(t);
					radio.setTimeText("0:00");
				}

				// Once playback is no longer playing nothing is reposted, which ends the loop.
				if (radio.audioService.isPlaying()) {
					// Repeat in a second
					radio.seekBar.postDelayed(radio.progressUpdater, 1000);
				}
			}
			else {

				int t = radio.audioService.getPosition();
				if (t != -1) {
					radio.setTimeText(TimeFormatter.format(t));
				}
				else {
					radio.setTimeText("0:00");
				}

				if (radio.audioService.isPlaying()) {
					// Repeat in a second
					radio.timeCurrentView.postDelayed(radio.progressUpdater, 1000);
				}
			}
		}
	}
}
