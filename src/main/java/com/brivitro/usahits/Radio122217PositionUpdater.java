/*
 * Reposts itself on the time view, so the loop ends by itself once isPlaying is false,
 * audioService is null or timeView is null.
 */
package com.brivitro.usahits;

/**
 * Moves Radio122217's seek bar and time text to the service's position, once a second while the
 * service plays.
 */
final class Radio122217PositionUpdater implements Runnable
{
	final Radio122217 radio;

	Radio122217PositionUpdater(Radio122217 radio)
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
			if (radio.audioService.isPlaying() && radio.timeView != null)
			{
				// One pending update at a time, however often refreshPlaybackState posts it.
				radio.timeView.removeCallbacks(this);
				radio.timeView.postDelayed(this, 1000L);
			}
		}
	}
}
