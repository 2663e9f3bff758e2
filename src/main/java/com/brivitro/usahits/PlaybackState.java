/*
 * Declaration order fixes ordinal() and values(): Preparing 0, Stopped 1, Playing 2, Paused 3.
 */
package com.brivitro.usahits;

/**
 * State of the audio player. Broadcast by name() and parsed back with valueOf, so the constants
 * keep their mixed case. PlayerState and PlayState are other names for this type.
 */
public enum PlaybackState implements PlayerState, PlayState
{
	Preparing, Stopped, Playing, Paused;
}
