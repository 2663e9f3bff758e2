/*
 * Turns the playlist manager service's broadcasts into playlist changes in the list activity.
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's current playlist: they reapply
 * the activity's modes, hand it to the service and refresh the list. PLAYLIST_NOT_LOADED starts an
 * expansion, and that expansion later answers with PLAYLIST_EXPANDED or an ERROR. The activity
 * registers this receiver in onStart and unregisters it in onStop.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122205$PlaylistManagerReceiver
	extends BroadcastReceiver 
{
	final Radio122205 radio;
	
	public Radio122205$PlaylistManagerReceiver(
			final Radio122205 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public void onReceive(final Context context, 
		final Intent intent) 
	{
		final Radio122205 radio = this.radio;
		
		String action = intent.getAction();
		
		if ("com.brivitro.usahits.Radio122205.PlaylistManager.broadcast.PLAYLIST_LOADED".
			equals(action))
		{	
			// Only start the playlist if the service has no playlist or
			// has the same one
			boolean startPlaylist = 
				radio.audioService != null && (radio.audioService.getPlaylist() == null || 
					radio.audioService.getPlaylist().isSame(radio.playlist));

			// A loaded playlist gets repeat OFF and the activity's current shuffle mode, whatever
			// mode it was saved with.
			RepeatMode mode = RepeatMode.OFF;
			PlaylistMode playlistMode = radio.getPlaylistMode();
			Playlist newPlaylist = 
				Radio122205_PlaylistManager.getCurrentPlaylist();
			// A null current playlist leaves the list and the service untouched.
			if (newPlaylist != null)
			{
				radio.playlist = newPlaylist;
				radio.playlist.setRepeatMode(mode);
				radio.playlist.setPlaylistMode(playlistMode);
				radio.syncServicePlaylist(radio.playlist);
				
				radio.updateListAdapter(radio.getListView());
				
				// Resave the playlist
				radio.savePlaylist();	
				
				// When the service plays some other playlist, it keeps playing it; the new
				// playlist only reaches it through syncServicePlaylist's own checks.
				if (startPlaylist)
				{
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refreshPlaylist();							
				}
				
				radio.updateProgress();
				
				// Blink the time if the same playlist is paused
				if (radio.audioService != null && radio.isPlayingPlaylist() && 
						radio.audioService.getState() == PlaybackState.Paused)
				{
					radio.startBlinking();				
				}
			}
		}
		else if ("com.brivitro.usahits.Radio122205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
				equals(action))
		{
			// Expand the playlist
			radio.expandPlaylist();
		}
		else if ("com.brivitro.usahits.Radio122205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
				equals(action))
		{
			// Only start the playlist if the service has no playlist or
			// has the same one
			boolean startPlaylist = 
				radio.audioService != null && (radio.audioService.getPlaylist() == null || 
					radio.audioService.getPlaylist().isSame(radio.playlist));						
	
			RepeatMode mode = RepeatMode.OFF;
			PlaylistMode playlistMode = radio.getPlaylistMode();
			Playlist newPlaylist = 
				Radio122205_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				radio.playlist = newPlaylist;
				radio.playlist.setRepeatMode(mode);
				radio.playlist.setPlaylistMode(playlistMode);
				radio.syncServicePlaylist(radio.playlist);
				
				// Update the list adapter with the latest playlist
				radio.updateListAdapter(radio.getListView());
				
				if (startPlaylist)
				{
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refreshPlaylist();	
				}
			}
			
			// Stop the refresh progress spinner
			radio.hideRefreshProgress();
		}
		else if (!"com.brivitro.usahits.Radio122205.PlaylistManager.broadcast.PLAYLIST_SAVED".
				equals(action) && 
				"com.brivitro.usahits.Radio122205.PlaylistManager.broadcast.ERROR".
				equals(action))
		{
			String statusStr = intent.getStringExtra(
					"com.brivitro.usahits.PlaylistManager.extra.STATUS");
			if (statusStr != null)
			{
				// valueOf throws IllegalArgumentException for a status name that is not in
				// PlaylistStatus.
				PlaylistStatus status = PlaylistStatus.valueOf(statusStr);		
				
				switch (status)
				{
				case ERROR_EXPANDING :
					// Stop the refresh progress spinner
					radio.hideRefreshProgress();
					break;
				default :
					break;
				}				
			}
		}
	}
}
