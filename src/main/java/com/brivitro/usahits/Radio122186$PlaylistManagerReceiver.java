/*
 * Applies playlist-manager results to the Radio122186 screen. A loaded or expanded playlist is
 * taken from the manager's static holder and given the activity's playlist mode and the repeat
 * mode from getRepeatMode. It is then synced with the audio service and shown in the list. A
 * failed load triggers an expansion, and both a finished expansion and an expansion error hide the
 * refresh spinner. Only a loaded list is saved back through savePlaylist.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122186$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Radio122186 activity;
	
	public Radio122186$PlaylistManagerReceiver(Radio122186 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		if ("com.brivitro.usahits.Radio122186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

			// This is worked out before the playlist is replaced. The service may be handed the
			// new list only if it holds none or already plays a list matching the old one, so
			// playback of a different list is left alone.
			boolean allowSongChange = activity.audioService != null && (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().matches(activity.playlist));

			RepeatMode repeatMode = Radio122186.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			
			// The manager returns its result through a static field, not through the intent. A
			// null result leaves the screen as it is.
			Playlist loadedList = Radio122186_PlaylistManager.getPlaylist();
			
			if (loadedList != null) {
				activity.playlist = loadedList;
				
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				Radio122186.syncServicePlaylist(activity, activity.playlist);
				
				Radio122186.refreshList(activity, activity.getListView());

				activity.savePlaylist();
									
				// allowSongChange is true only when audioService is non-null, so no separate null
				// check is needed here.
				if (allowSongChange) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				Radio122186.isAlbumArtEnabled();
				Radio122186.isTimerEnabled();
				
				activity.updateNowPlayingUi();
				
				// updateNowPlayingUi does not start the pause blink, so a paused service gets its
				// blinking time text back here after the refresh.
				if (activity.audioService != null && activity.isPlayingPlaylist() && 
						activity.audioService.getPlaybackState() == PlaybackState.Paused) {
					Radio122186.startProgressBlink(activity);
				}
				
				Radio122186.isCacheEnabled();
			}
			
		} else if ("com.brivitro.usahits.Radio122186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// expand the list
			activity.expandPlaylist();
		} else if ("com.brivitro.usahits.Radio122186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			
			// Same guard as for a load, taken before the expanded list replaces the old one.
			boolean allowSongChange = activity.audioService != null && (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().matches(activity.playlist));

			RepeatMode repeatMode = Radio122186.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			
			Playlist expandedList = Radio122186_PlaylistManager.getPlaylist();
			
			if (expandedList != null) {
				activity.playlist = expandedList;
				
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				Radio122186.syncServicePlaylist(activity, activity.playlist);
				
				Radio122186.refreshList(activity, activity.getListView());

				if (allowSongChange) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
				Radio122186.isCacheEnabled();
			}
			
			// This runs whether or not an expanded list came back, so the spinner is hidden after
			// every expansion result.
			activity.hideRefreshProgress();
		} else if ("com.brivitro.usahits.Radio122186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved.
		} else if ("com.brivitro.usahits.Radio122186.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra(
					"com.brivitro.usahits.PlaylistManager.extra.STATUS");
			
			if (statusString != null) {
				// valueOf throws for an unrecognised status name. Only ERROR_EXPANDING has a
				// visible effect, which is hiding the spinner.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
