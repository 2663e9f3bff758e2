/*
 * Receives the playlist manager's broadcasts for a Radio122191 activity. The broadcast does not
 * carry the playlist: on LOADED or EXPANDED the receiver takes it from
 * Radio122191_PlaylistManager's static slot, applies the activity's modes, swaps it into the
 * activity, lines the service's playlist up with it and refreshes the list. NOT_LOADED starts an
 * expansion instead, and the ERROR status for a failed expansion clears the refresh spinner.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists loaded or expanded by Radio122191_PlaylistManager to the activity and the
 * service. It also hides the refresh spinner once expansion ends or fails.
 */
public class Radio122191$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio122191 activity;

	public Radio122191$PlaylistManagerReceiver(Radio122191 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String command = intent.getAction();
		
		if ("com.brivitro.usahits.Radio122191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(command))
		{
			// Computed before activity.playlist is replaced. It is true when a connected service
			// has no playlist or holds the old one.
			boolean isInPlaylistMode = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist));

			// getRepeatMode always returns OFF, so each delivered playlist starts with repeat off.
			RepeatMode repeatMode = Radio122191.getRepeatMode();
			
			// Read before the swap, so the new playlist inherits the shuffle mode of the one it
			// replaces, or else the service's, or else SEQUENTIAL.
			PlaylistMode playlistMode = this.activity.getPlaylistMode();

			Playlist playlist = Radio122191_PlaylistManager.getCurrentPlaylist();
			
			// The playlist arrives through the manager's static slot. If it is null, nothing
			// changes.
			if (playlist != null)
			{
				this.activity.playlist = playlist;
				
				// Set the playback mode
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlaylistMode(playlistMode);
				
				// Moves the service's current track into the new playlist when the service holds
				// an isSameAs copy, and hands this playlist to the service.
				Radio122191.syncServicePlaylist(this.activity, this.activity.playlist);
				
				// Update the list
				Radio122191.refreshList(this.activity, this.activity.getListView());

				// A loaded playlist is saved back here. After expansion there is no save call,
				// because the expand intent already asked the manager to save.
				this.activity.savePlaylist();
				
				// Set the audio service playlist
				if (isInPlaylistMode)
				{
					this.activity.audioService.setPlaylist(this.activity.playlist);

					this.activity.audioService.refresh();
				}
				
				// Shows the title and time at once if the service is now playing this playlist.
				this.activity.updateNowPlaying();

				// A playlist that arrives while paused stops the progress ticker.
				if (this.activity.audioService != null && this.activity.isPlaylistActive() && this.activity.audioService.getState() == PlaybackState.Paused)
				{
					if (this.activity.progressHelper != null)
						this.activity.progressHelper.stop();
				}
			}
		}
		else if ("com.brivitro.usahits.Radio122191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(command))
		{
			// Reseed the playlist
			this.activity.expandPlaylist();
		}
		else if ("com.brivitro.usahits.Radio122191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(command))
		{
			// Same steps as PLAYLIST_LOADED except the save, using the service state seen before
			// the swap.
			boolean isInPlaylistMode = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist));

			RepeatMode repeatMode = Radio122191.getRepeatMode();
			
			PlaylistMode playlistMode = this.activity.getPlaylistMode();

			Playlist playlist = Radio122191_PlaylistManager.getCurrentPlaylist();
			
			if (playlist != null)
			{
				this.activity.playlist = playlist;
				
				// Set the playback mode
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlaylistMode(playlistMode);
				
				Radio122191.syncServicePlaylist(this.activity, this.activity.playlist);
				
				// Update the list
				Radio122191.refreshList(this.activity, this.activity.getListView());

				// Set the audio service playlist
				if (isInPlaylistMode)
				{
					this.activity.audioService.setPlaylist(this.activity.playlist);

					this.activity.audioService.refresh();
				}
			}
			
			// Hidden even when no playlist was delivered.
			this.activity.hideRefreshProgress();
		}
		else if ("com.brivitro.usahits.Radio122191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(command))
		{}
		else if ("com.brivitro.usahits.Radio122191.PlaylistManager.broadcast.ERROR".equals(command))
		{
			// A missing STATUS extra ends the handling with nothing changed.
			String errorState = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
			
			if (errorState != null)
			{
				// The STATUS extra must be a PlaylistStatus constant name. Only ERROR_EXPANDING
				// acts, by hiding the spinner.
				PlaylistStatus playlistState = PlaylistStatus.valueOf(errorState);
			
				switch (playlistState)
				{
					case ERROR_EXPANDING:
						// Other error statuses leave the spinner as it is.
						this.activity.hideRefreshProgress();
						break;

					default:
						break;
				}
			}
		}
	}
}
