/*
 * Applies results from Radio122188_PlaylistManager to the radio activity. A loaded or expanded
 * playlist is taken from the manager's static current-playlist slot, given the activity's shuffle
 * mode and repeat OFF, pushed to the audio service and shown in the list. A PLAYLIST_NOT_LOADED
 * broadcast makes the activity ask for an expansion instead, whose result arrives here as
 * PLAYLIST_EXPANDED. An ERROR with status ERROR_EXPANDING only hides the refresh spinner.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio122188 radio;

	public PlaylistManagerReceiver( Radio122188 radio ) {
		super();
		
		this.radio = radio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		Radio122188 radio = this.radio;

		if ("com.brivitro.usahits.Radio122188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before radio.playlist is replaced, so it compares the service's playlist
			// with the old one. It is true when the service is bound and either holds no playlist
			// or matches the old playlist, meaning the new one should take over playback.
			boolean playing = ( radio.audioService != null ) && 
					( ( radio.audioService.getPlaylist() == null ) || 
							radio.audioService.getPlaylist().matches(radio.playlist) );

			PlaylistMode mode = PlaylistMode.SEQUENTIAL;
			RepeatMode repeat = RepeatMode.OFF;
			
			// getPlaylistMode reads the old playlist first, so its shuffle mode carries over to
			// the loaded playlist. Repeat is always reset to OFF.
			mode = radio.getPlaylistMode();
			repeat = RepeatMode.OFF;
			
			// The manager publishes its result in this static slot before broadcasting. If it is
			// null nothing changes and the list keeps its current contents.
			Playlist playlist = Radio122188_PlaylistManager.getCurrentPlaylist();
			if ( playlist != null ) {
				radio.playlist = playlist;

				radio.playlist.setRepeat(repeat);
				radio.playlist.setMode(mode);

				radio.syncServicePlaylist(radio.playlist);
				
				radio.refreshList(radio.getListView());
				// The loaded playlist is written straight back through the manager, so the saved
				// file reflects the mode and repeat just applied.
				radio.savePlaylist();
				
				if ( playing ) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refreshPlaylist();
				}
				
				radio.updatePlaybackUi();

				// If the service is paused on this playlist the ticker is stopped, so a refreshed
				// screen does not animate progress for paused audio.
				if ( ( radio.audioService != null ) && radio.isPlayingThisPlaylist() ) {
					if ( radio.audioService.getState() == PlaybackState.Paused ) {
						if ( radio.progressTicker != null ) {
							radio.progressTicker.stop();
						}
					}
				}
			}
		} else if ("com.brivitro.usahits.Radio122188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// When no saved playlist could be loaded, the playlist is rebuilt from the app's
			// resources. That expansion reports back here as PLAYLIST_EXPANDED.
			radio.expandPlaylist();
		} else if ("com.brivitro.usahits.Radio122188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playing = ( radio.audioService != null ) && 
					( ( radio.audioService.getPlaylist() == null ) || 
							radio.audioService.getPlaylist().matches(radio.playlist) );

			PlaylistMode mode = PlaylistMode.SEQUENTIAL;
			RepeatMode repeat = RepeatMode.OFF;
			
			mode = radio.getPlaylistMode();
			repeat = RepeatMode.OFF;
			
			Playlist playlist = Radio122188_PlaylistManager.getCurrentPlaylist();
			if ( playlist != null ) {
				radio.playlist = playlist;

				radio.playlist.setRepeat(repeat);
				radio.playlist.setMode(mode);

				radio.syncServicePlaylist(radio.playlist);
				
				radio.refreshList(radio.getListView());
				
				if ( playing ) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refreshPlaylist();
				}
			}
			
			// The spinner is hidden even when the manager returned no playlist, so a failed
			// expansion does not leave it spinning.
			radio.hideRefreshProgress();
		} else if ("com.brivitro.usahits.Radio122188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.brivitro.usahits.Radio122188.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusText = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
			
			if ( statusText != null ) {
				// PlaylistStatus.valueOf throws on a name the enum lacks. Only ERROR_EXPANDING has
				// an effect; other error statuses are ignored.
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				
				switch ( status ) {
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
