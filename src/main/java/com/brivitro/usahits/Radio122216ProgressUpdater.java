/*
 * Reposts itself on the time view, so the loop ends by itself once isPlaying is false,
 * audioService is null or timeView is null.
 */
package com.brivitro.usahits;

/**
 * Moves Radio122216's seek bar and time text to the service's position, once a second while the
 * service plays.
 */
final class Radio122216ProgressUpdater implements Runnable
{
	final Radio122216 radio;

	Radio122216ProgressUpdater(Radio122216 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		if (radio.audioService != null)
		{
			// This one raw value drives both the seek bar and the time text.
			int position = radio.audioService.getPosition();
			// A position of -1 means none is known, and the time then reads 0:00.
			if (radio.seekBar != null)
				radio.seekBar.setProgress(position != -1 ? position : 0);
			radio.setTimeText(position != -1 ? TimeFormatter.formatTime(position) : "0:00");
			// With no time view there is nothing to post to, so the updates stop even while the
			// service is playing.
			if (radio.audioService.isPlaying() && radio.timeCurrentView != null)
			{
				// One pending update at a time, however often updateNowPlaying posts it.
				radio.timeCurrentView.removeCallbacks(this);
				radio.timeCurrentView.postDelayed(this, 1000L);
			}
		}
	}
}
