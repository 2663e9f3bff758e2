/*
 * With one constant, valueOf accepts only "STREAM"; any other name throws
 * IllegalArgumentException.
 */
package com.brivitro.usahits;

/** How the player plays a station's tracks; stored by name() as the DEFAULT_PLAY_MODE preference. */
public enum PlayerType implements PlayMode
{
	STREAM;
}
