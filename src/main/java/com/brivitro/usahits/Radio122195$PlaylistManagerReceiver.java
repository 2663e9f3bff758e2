/*
 * Installs the playlist that the playlist manager service reports as loaded or expanded into the
 * Radio122195 activity and, when suitable, into the audio service. The playlist is not carried in
 * the intent: it is read from the static slot Radio122195_PlaylistManager.getCurrentPlaylist(). A
 * load that finds nothing (PLAYLIST_NOT_LOADED) makes the activity expand the list from resources,
 * and the resulting PLAYLIST_EXPANDED broadcast comes back here. The refresh progress is hidden
 * after an expansion or after an ERROR_EXPANDING error.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for messages from the playlist manager service. When the playlist is loaded or expanded, shows it
 * and hands it to the audio service.
 */
public class Radio122195$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio122195 radio;

	public Radio122195$PlaylistManagerReceiver(Radio122195 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.brivitro.usahits.Radio122195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before radio.playlist is replaced. It is true when the service has no
			// playlist or holds the old one, so the service is switched to the new list only if it
			// was not busy with some other playlist.
			boolean shouldRestart = radio.audioService != null
				&& (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().matches(radio.playlist));
			// Repeat is reset to OFF, while shuffle carries over from getPlaylistMode, which still
			// reads the old playlist at this point.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = radio.getPlaylistMode();
			Playlist loaded = Radio122195_PlaylistManager.getCurrentPlaylist();
			
			if (loaded != null) {
				radio.playlist = loaded;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
				// Carries the service's current track and playback state into the new list before
				// refreshList redraws the rows and restores the saved scroll position.
				radio.syncServicePlaylist(radio.playlist);
				radio.refreshList(radio.getListView());
				// Writes the loaded list back to Radio122195_playlist.json through the manager's
				// SAVE action.
				radio.savePlaylist();

				// Hand the loaded playlist to the service
				if (shouldRestart) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}
				
				radio.updatePlaybackUi();
				
		        // Restarts the time blinking when the service is paused on this playlist, as the
		        // audio receiver's Paused case would.
		        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
		        	radio.startBlinking();
		        }
			}
		} else if ("com.brivitro.usahits.Radio122195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved file could be used, so the list is rebuilt from the track resource arrays;
			// that ends in a PLAYLIST_EXPANDED broadcast.
			radio.expandPlaylist();
		} else if ("com.brivitro.usahits.Radio122195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean shouldRestart = radio.audioService != null
				&& (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().matches(radio.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = radio.getPlaylistMode();
			Playlist expanded = Radio122195_PlaylistManager.getCurrentPlaylist();
			
			if (expanded != null) {
				radio.playlist = expanded;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
				radio.syncServicePlaylist(radio.playlist);
				radio.refreshList(radio.getListView());

				// Hand the expanded playlist to the service
				if (shouldRestart) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}
			}

			// Runs even when the manager's slot is empty, so the spinner never stays up after an
			// expansion finishes.
			radio.hideRefreshProgress();
		} else if (!"com.brivitro.usahits.Radio122195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.brivitro.usahits.Radio122195.PlaylistManager.broadcast.ERROR".equals(action)) {
			// The status name must match a PlaylistStatus constant or valueOf throws. Only
			// ERROR_EXPANDING does anything, by hiding the spinner that expandPlaylist showed.
			String statusName = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");

			if (statusName != null) {
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);

				switch (status) {
				case ERROR_EXPANDING:
					radio.hideRefreshProgress();
					break;

				default:
					break;
				}
			}
		}
	}
}
