/*
 * Handles the five playlist manager broadcasts for one activity. LOADED and EXPANDED both take the
 * list from the manager's static current playlist and adjust its modes. They then merge it with
 * the service through syncPlaylist and redraw the rows; LOADED also saves the adjusted list and
 * refreshes the now-playing views. The new list reaches the service only if the service had none
 * or was playing the list shown before. ERROR carries a PlaylistStatus name in its STATUS extra.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Installs playlists delivered by Radio122184_PlaylistManager and stops the refresh spinner when
 * expansion ends.
 */
public class Radio122184$PlaylistManagerReceiver
		extends BroadcastReceiver {

	final Radio122184 radio;

	public Radio122184$PlaylistManagerReceiver(final Radio122184 radio) {
		this.radio = radio;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("com.brivitro.usahits.Radio122184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Expand when no saved playlist could be loaded
			this.radio.expandPlaylist();
		}
		else if ("com.brivitro.usahits.Radio122184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist field is replaced, because it compares the service's
			// list with the one shown until now. A service with no playlist also counts.
			final boolean playingMine = (this.radio.audioService != null) &&
				((this.radio.audioService.getPlaylist() == null) ||
				this.radio.audioService.getPlaylist().isSameAs(this.radio.playlist));
			// Loaded playlists always get repeat off and the activity's current shuffle mode.
			final RepeatMode repeatMode = RepeatMode.OFF;
			final PlaylistMode playlistMode =
					this.radio.getPlaylistMode();

			// The list travels through a static field, not the intent; a null result leaves the
			// activity's list as it was.
			final Playlist newPlaylist =
				Radio122184_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
				// The field is replaced before syncPlaylist runs, so inside it the shown list and
				// the new list are the same object.
				this.radio.playlist = newPlaylist;
				this.radio.playlist.setRepeatMode(repeatMode);
				this.radio.playlist.setMode(playlistMode);

				this.radio.syncPlaylist(this.radio.playlist);
				// getListView is passed so refreshList reapplies the saved scroll position over
				// the new rows.
				this.radio.refreshList(this.radio.getListView());

				// Save it again
				this.radio.savePlaylist();

				// Example: a service that was playing the list shown until now is handed the
				// reloaded list and told to refresh, while a service playing another station keeps
				// its own.
				if (playingMine) {
					this.radio.audioService
							.setPlaylist(this.radio.playlist);
					this.radio.audioService.refreshPlaylist();
				}
				// Runs after the service has the new list, so title, time and buttons come from
				// it.
				this.radio.updateNowPlaying();

				// A list that arrives while its track is paused restarts the paused indicator.
				if ((this.radio.audioService != null) &&
					this.radio.isPlayingPlaylist() &&
					(this.radio.audioService.getState() == PlaybackState.Paused)) {
					if (this.radio.visibilityController != null) {
						this.radio.visibilityController.start();
					}
				}
			}
		}
		else if ("com.brivitro.usahits.Radio122184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

			final boolean playingMine = (this.radio.audioService != null) && (
				(this.radio.audioService.getPlaylist() == null) ||
					this.radio.audioService
							.getPlaylist().isSameAs( this.radio.playlist ));
			final RepeatMode repeatMode = RepeatMode.OFF;
			final PlaylistMode playlistMode =
					this.radio.getPlaylistMode();

			final Playlist newPlaylist =
				Radio122184_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
				this.radio.playlist = newPlaylist;
				this.radio.playlist.setRepeatMode(repeatMode);
				this.radio.playlist.setMode(playlistMode);

				this.radio.syncPlaylist(this.radio.playlist);
				this.radio.refreshList(this.radio.getListView());

				// No save here: the EXPAND request already asked the manager to save after
				// expanding.
				if (playingMine) {
					this.radio.audioService
							.setPlaylist(this.radio.playlist);
					this.radio.audioService.refreshPlaylist();
				}
			}

			// Runs even when no playlist was returned, so the spinner never stays on.
			this.radio.hideRefreshProgress();

		}
		else if ("com.brivitro.usahits.Radio122184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// We just ignore that one
		}
		else if ("com.brivitro.usahits.Radio122184.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String statusCode = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
			// An ERROR without a STATUS extra is ignored.
			if (statusCode != null) {
				// valueOf throws on an unknown status name. Only ERROR_EXPANDING stops the
				// spinner.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
				switch(status) {
				case ERROR_EXPANDING:
					this.radio.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
