/*
 * Applies Radio122183_PlaylistManager results to the activity. On a load or expand result it takes
 * the manager's current playlist, applies the activity's repeat and playlist modes, hands the
 * playlist to the service through syncServicePlaylist and refreshes the list. A load also saves
 * the playlist and updates the now-playing views, while an expand hides the refresh spinner. A
 * failed load starts an expand instead, and an expand error hides the spinner.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

public class Radio122183$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio122183 radio;
	
	public Radio122183$PlaylistManagerReceiver(Radio122183 activity)
	{
		super();
		radio = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if("com.brivitro.usahits.Radio122183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			boolean mergeNewPlaylist;
			Playlist loadedPlaylist;

			// This is decided before radio.playlist is replaced, so the service's playlist is
			// compared with the old one: true when the service has no playlist or holds the one
			// this screen was showing, and false when there is no service.
			if(radio.audioService != null)
				mergeNewPlaylist = radio.audioService.getPlaylist() == null
					|| radio.audioService.getPlaylist().hasSameId(radio.playlist);
			else
				mergeNewPlaylist = false;

			// getRepeatMode always returns OFF, so loaded playlists start with repeat off; the
			// playlist mode comes from the outgoing playlist or from the service.
			RepeatMode repeatMode = Radio122183.getRepeatMode();
			PlaylistMode playlistMode = radio.getPlaylistMode();
			
			// The manager passes its result through a static field rather than the intent; a null
			// result leaves the current playlist in place.
			loadedPlaylist = Radio122183_PlaylistManager.getCurrentPlaylist();
			if(loadedPlaylist != null) {
				
				radio.playlist = loadedPlaylist;
				
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
			
				// If audioService is running, merge new playlist with any currently playing.
				radio.syncServicePlaylist(radio.playlist);
				
				// Update list
				ListView listView = radio.getListView();
				radio.updateList(listView);
				radio.savePlaylist();
				
				if (mergeNewPlaylist) {						
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refreshPlaylist();
				}
				radio.updateNowPlaying();
				
				// A paused track on this playlist gets its progress ticker started, as the Paused
				// case in the audio service receiver does.
				if (radio.audioService != null 
						&& radio.isPlayingPlaylist() 
							&& radio.audioService.getState() 
								== PlaybackState.Paused)
				{
					radio.startProgressTicker();
				}
			}
			
		} else if ("com.brivitro.usahits.Radio122183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			
			// No saved playlist could be loaded, so the activity asks the manager to expand one
			// from the resource arrays.
			radio.expandPlaylist();
			
		} else if ("com.brivitro.usahits.Radio122183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			
			boolean mergeNewPlaylist;
			Playlist expandedPlaylist;
			
			if(radio.audioService != null)
				mergeNewPlaylist = radio.audioService.getPlaylist() == null
					|| radio.audioService.getPlaylist().hasSameId(radio.playlist);
			else
				mergeNewPlaylist = false;

			RepeatMode repeatMode = Radio122183.getRepeatMode();
			PlaylistMode playlistMode = radio.getPlaylistMode();			
			expandedPlaylist = Radio122183_PlaylistManager.getCurrentPlaylist();
			if (expandedPlaylist != null) {
				
				radio.playlist = expandedPlaylist;
				
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
			
				// If audioService is running, merge new playlist with any currently playing.
				radio.syncServicePlaylist(radio.playlist);
				
				// Update list
				ListView listView = radio.getListView();
				radio.updateList(listView);
				
				if (mergeNewPlaylist) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refreshPlaylist();
				}
			}
			// This runs whether or not an expanded playlist arrived, so the spinner does not stay
			// on after this broadcast.
			radio.hideRefreshProgress();
			
		} else if (!"com.brivitro.usahits.Radio122183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.brivitro.usahits.Radio122183.PlaylistManager.broadcast.ERROR".equals(action)) {
			
			// Only the ERROR action gets here. The STATUS extra must be a PlaylistStatus name or
			// valueOf throws, and statuses other than ERROR_EXPANDING are ignored.
			String statusText  = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
			if(statusText != null)
				switch(PlaylistStatus.valueOf(statusText)) {
				case ERROR_EXPANDING:
					radio.hideRefreshProgress();
					break;
				default:
					break;
				}
		}
	}

}
