/*
 * Passed to Playlist.advance by AudioService: MANUAL when skipping, AUTOMATIC when a track
 * completes.
 */
package com.brivitro.usahits;

/** Why a playlist moves to its next track: a user command, or the end of the current track. */
public enum AdvanceReason
{
	MANUAL, AUTOMATIC;
}
