/*
 * Handles the binding between Radio122202 and AudioService. On connect it stores the service,
 * marks it bound and refreshes the player views. It restores the paused state when a playlist is
 * paused, then reconciles the activity's playlist with the service's. On disconnect only
 * audioBound is cleared, and audioService keeps its last reference.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection4 implements ServiceConnection {
	final Radio122202 radio;

	AudioServiceConnection4(Radio122202 r) {
		radio = r;
	}

	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder, or the cast throws.
		AudioService s = (AudioService) ((ServiceBinder)binder).getService();
		radio.audioService = s;
		radio.audioBound = true;

		radio.updatePlayerViews();

		if (radio.audioService != null) {
			if (radio.isPlayingPlaylist()) {
				PlaybackState playstate = radio.audioService.getState();
				if (playstate == PlaybackState.Paused) {
					radio.restorePausedState();
				}
			}
		}

		if (radio.playlist != null && radio.audioService != null) {
			// Is service waiting for a playlist?
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			// A missing or empty service playlist takes the in-memory one. When the two match, the
			// activity adopts the service's instance, so both share one object and the list
			// adapter shows it. When they differ, neither is replaced.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				// Hand off the in-memory playlist to the service
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refreshPlaylist();
				radio.audioService.setPlaylistMode(radio.getPlaylistMode());
			}
			else if (radio.playlist.matches(servicePlaylist)) {
				radio.playlist = servicePlaylist;
				radio.audioService.refreshPlaylist();
				radio.audioService.setPlaylistMode(radio.getPlaylistMode());

				radio.getPlaylistMode();

				PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}

			radio.getPlaylistMode();

			// On the first load, the service is synced with the activity's playlist and the list
			// view is refreshed.
			if (radio.initialLoad) {
				radio.syncServicePlaylist(radio.playlist);
	
				radio.refreshList(radio.getListView());
			}
		}
	}

	public final void onServiceDisconnected(ComponentName name) {
		radio.audioBound = false;
	}
}
