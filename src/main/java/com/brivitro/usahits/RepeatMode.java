/*
 * Declares the three repeat choices as plain constants, with no fields or behaviour.
 */
package com.brivitro.usahits;

/** What a playlist does at a track's end: nothing, repeat the track, or wrap around the list. */
public enum RepeatMode
{
	OFF, ONE_TRACK, ALL_TRACKS;
}
