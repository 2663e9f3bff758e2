/*
 * Runs on the main thread from timeCurrentView's queue and re-posts itself only while the service
 * plays, so a pause ends the loop until it is posted again.
 */
package com.brivitro.usahits;

/**
 * Moves Radio122183's seek bar and time text to the service's position, once a second while the
 * service plays.
 */
final class TickRunnable implements Runnable
{
	final Radio122183 radio;

	TickRunnable(Radio122183 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// With no bound service, nothing is updated and no next tick is posted.
		if (radio.audioService != null)
		{
			int position = radio.audioService.getPosition();
			// A position of -1 means none is known, and the time then reads 0:00.
			if (radio.seekBar != null)
				radio.seekBar.setProgress(position != -1 ? position : 0);
			radio.setTimeText(position != -1 ? TimeFormatter.formatTime(position) : "0:00");
			if (radio.audioService.isPlaying() && radio.timeCurrentView != null)
			{
				// One pending tick at a time, however often updateNowPlaying posts it.
				radio.timeCurrentView.removeCallbacks(this);
				radio.timeCurrentView.postDelayed(this, 1000L);
			}
		}
	}
}
