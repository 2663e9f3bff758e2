/*
 * Its fields are implicitly static final references to the enum's constants, so PlayerState.Paused
 * == PlaybackState.Paused; values() forwards to the enum's array.
 */
package com.brivitro.usahits;

/** Another name for PlaybackState: its constants are PlaybackState's, so the two compare equal. */
public interface PlayerState
{
	PlaybackState Preparing = PlaybackState.Preparing;
	PlaybackState Stopped = PlaybackState.Stopped;
	PlaybackState Playing = PlaybackState.Playing;
	PlaybackState Paused = PlaybackState.Paused;

	static PlaybackState[] values()
	{
		return PlaybackState.values();
	}
}
