/*
 * Persisted by name() in preferences and playlist files; renaming breaks saved values.
 */
package com.brivitro.usahits;

/** Order in which a playlist advances: one track after another, or a random other track. */
public enum PlaylistMode
{
	SEQUENTIAL, SHUFFLE;
}
