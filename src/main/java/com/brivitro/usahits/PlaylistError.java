/*
 * Three constants, with ordinals 0 to 2 in the order listed.
 */
package com.brivitro.usahits;

/** The playlist manager's failure kinds, as the switch maps list them. */
public enum PlaylistError
{
	ERROR_SAVING, ERROR_LOADING, ERROR_EXPANDING;
}
