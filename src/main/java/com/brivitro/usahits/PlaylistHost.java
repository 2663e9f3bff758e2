/*
 * Hosts chain upward through parent; each subclass defines how its playlist reloads and how its
 * view redraws.
 */
package com.brivitro.usahits;

/**
 * A part of a screen that shows a playlist. DeferredRefreshTask reloads the playlist of a host's
 * parent and then refreshes the parent's view.
 */
abstract class PlaylistHost
{
	PlaylistHost parent;

	abstract void reloadPlaylist();

	abstract void refreshView();
}
