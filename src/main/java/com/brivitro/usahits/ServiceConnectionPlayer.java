package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

@SuppressWarnings("synthetic-access")
final class ServiceConnectionPlayer implements ServiceConnection {
	final Radio122210 radio;
	/**
	 * @param radio The activity to bind the service to.
	 */
	ServiceConnectionPlayer( Radio122210 radio ) {
		this.radio = radio;
	}
	
	// Called when the connection is made.
	public final void onServiceConnected( ComponentName className, IBinder binder ) {
		// This is called when the connection with the service has been established, getService returns
		// the Service object that is needed to call functions on it.
		this.radio.audioService = (AudioService)( (ServiceBinder)binder ).getService();
		// Set right after audioService, before the display and controls are refreshed.
		this.radio.bound = true;

		this.radio.updateNowPlaying();
		// The paused state is restored only from Paused, never from Stopped or Preparing.
		if ( this.radio.audioService != null && this.radio.isPlaylistActive()
			&& this.radio.audioService.getState() == PlaybackState.Paused ) Radio122210.restorePausedState( this.radio );

		// Check if the playlist needs replacing.
		if ( this.radio.playlist != null && this.radio.audioService != null ) {
			final Playlist servicePlaylist = this.radio.audioService.getPlaylist();
			// A missing or empty service playlist is replaced by the activity's playlist. Then
			// saved state and the repeat mode are restored on the service.
			if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
				this.radio.audioService.setPlaylist( this.radio.playlist );
				this.radio.audioService.refreshPlaylist();
				this.radio.audioService.setRepeatMode( Radio122210.getRepeatMode() );
			} else {
				// On a match the activity and its adapter adopt the service's instance, so all
				// share one object. A service playlist that does not match is left as it is.
				if ( this.radio.playlist.matches( servicePlaylist ) ) {
					this.radio.playlist = (Playlist)servicePlaylist;
					// Use the service's playlist and restore playback
					this.radio.audioService.refreshPlaylist();
					this.radio.audioService.setRepeatMode( Radio122210.getRepeatMode() );
					Radio122210.getRepeatMode();
					// Give the adapter the new playlist
					final PlaylistAdapter adapter = (PlaylistAdapter)this.radio.getListAdapter();
					if ( adapter != null ) adapter.setPlaylist( (Playlist)servicePlaylist );
				}
			}
			// Update repeat mode and restore selection if required.
			Radio122210.getRepeatMode();
			// Runs only when the activity has a playlist, after the playlist choice above.
			if ( this.radio.firstLoad ) {
				this.radio.bindListAdapter( this.radio.getListView() );
				this.radio.firstLoad = false;
			}
		}
	}
	
	// Called when the connection is lost.
	public final void onServiceDisconnected( ComponentName className ) {
		this.radio.bound = false;
	}
}
