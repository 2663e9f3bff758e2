/*
 * Lists three swipe directions: NONE, DOWN and UP.
 */
package com.brivitro.usahits;

public enum SwipeDirection {
	NONE,
	DOWN,
	UP
}
