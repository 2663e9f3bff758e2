/*
 * Turns milliseconds into minutes and zero-padded seconds.
 */
package com.brivitro.usahits;

/** Formats a playback position for the time label. */
final class TimeFormatter
{
	/** Milliseconds as "m:ss", for example 75000 as "1:15"; a negative (unknown) position gives "0:00". */
	static String formatTime(int millis)
	{
		// Integer division drops the milliseconds: 605999 gives 605 seconds, shown as 10:05, and
		// the pad shows 9 seconds as 0:09.
		int seconds = Math.max(millis, 0) / 1000;
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}

	// Names the stations use for the members above.
	static String format(int ms) { return formatTime(ms); }
}
