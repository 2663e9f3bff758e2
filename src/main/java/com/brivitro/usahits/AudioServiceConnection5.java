package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection5 implements ServiceConnection {
	final Radio122213 radio;
	AudioServiceConnection5(Radio122213 radio)
	{
		this.radio = radio;
	}
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		// The binder must be a ServiceBinder, otherwise this cast throws.
		radio.audioService = (AudioService) ((ServiceBinder) service).getService();
		radio.serviceConnected = true;
		radio.syncPlaybackState();
		radio.updateNowPlaying();
		// If playback was active but paused, show it as paused
		if (radio.audioService != null) {
			if (radio.isPlaybackActive()) {
				// Check if service is actually paused
				if (radio.audioService.getState() == PlaybackState.Paused) {
					radio.startTimeBlink();
				}
			}
		}
		// Sync the UI playlist with the service playlist
		if (radio.playlist != null && radio.audioService != null) {
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			// A null or empty service playlist gets the UI one; an equal one is adopted so both
			// share one object; a different one leaves each side as is.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				// Service has no playlist - give it
				// the UI playlist
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refresh();
				radio.audioService.setRepeatMode(radio.defaultRepeatMode());
			} else {
				// Service has playlist - check if it
				// matches UI playlist
				if (radio.playlist.contentEquals(servicePlaylist)) {
					// Playlists match - use
					// service playlist
					radio.playlist = servicePlaylist;
					radio.audioService.refresh();
					radio.audioService.setRepeatMode(radio.defaultRepeatMode());
					// Update adapter if it
					// exists
					PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// If different, keep UI
				// playlist
			}
			// Playback and position are restored only when a UI playlist exists.
			if (radio.needsInit) {
				radio.updateList(radio.getListView());
			}
		}
	}
	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		// Only the flag is cleared; the audioService reference is kept.
		radio.serviceConnected = false;
	}
}
