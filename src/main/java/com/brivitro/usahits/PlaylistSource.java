/*
 * Saved by name() in playlist files and read back with valueOf.
 */
package com.brivitro.usahits;

/** Where a playlist came from; the stations build theirs automatically from their track arrays. */
public enum PlaylistSource
{
	AUTOMATIC;
}
