/*
 * Runs a Handler loop. start() queues this runnable, and run() calls the blink step and queues
 * itself again. stop() removes the queued copy. The running flag makes start() idempotent and also
 * halts a run that was already taken off the queue.
 */
package com.brivitro.usahits;

import android.os.Handler;

/**
 * Runs the activity's blink runnable every half second between start() and stop(), so the time
 * text blinks while playback is paused.
 */
final class ProgressTicker implements Runnable
{
	private static final long BLINK_INTERVAL_MS = 500;

	/**
	 * Bound to the Looper of the constructing thread, so the ticker must be created on a thread
	 * that has one, and blinks run there.
	 */
	private final Handler handler = new Handler();
	private final Runnable blink;
	private boolean running;

	ProgressTicker(Runnable blink)
	{
		this.blink = blink;
	}

	void start()
	{
		if (!running)
		{
			running = true;
			handler.postDelayed(this, BLINK_INTERVAL_MS);
		}
	}

	void stop()
	{
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run()
	{
		if (running)
		{
			blink.run();
			// Example: start at 0 ms gives blinks near 500, 1000 and 1500 ms until stop is called.
			handler.postDelayed(this, BLINK_INTERVAL_MS);
		}
	}
	// Names the stations use for the members above.
	void startBlinking() { start(); }
	void stopBlinking() { stop(); }
	/**
	 * reset only stops; it leaves the blinked view in whatever visibility the last tick set.
	 */
	void reset() { stop(); }
}
