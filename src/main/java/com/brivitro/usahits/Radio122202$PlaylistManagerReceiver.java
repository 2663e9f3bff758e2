/*
 * Applies the playlist manager's results to Radio122202. A loaded or expanded playlist is taken
 * from the manager's static current playlist and given repeat OFF and the mode of the list it
 * replaces. It is then handed to the service, shown in the list and, when the service already held
 * that same list, pushed to it again. A loaded list is also saved back, and a list that could not
 * be loaded triggers expansion. Expansion always ends by hiding the refresh spinner, and so does
 * an ERROR_EXPANDING error.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class receives broadcasts from the {@link Radio122202_PlaylistManager}.
 */
public class Radio122202$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio122202 activity;

	public Radio122202$PlaylistManagerReceiver(Radio122202 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Actions that match none of the branches below are received and ignored.
		String action = intent.getAction();
		if ("com.brivitro.usahits.Radio122202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced. It is true only when the service is
			// bound and has no playlist or the same one, so the later call cannot hit a null
			// service.
			boolean same = true;
			if (activity.audioService == null
					||  (activity.audioService.getPlaylist() != null  &&  ! activity.audioService.getPlaylist().isSameAs(activity.playlist))) {
				same = false;
			}
			// A loaded list always gets repeat OFF and the activity's playlist mode.
			RepeatMode repeatMode = RepeatMode.OFF;
			// getPlaylistMode still reads the old activity.playlist here, so shuffle or sequential
			// carries over from the list being replaced.
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist list = Radio122202_PlaylistManager.getCurrentPlaylist();
			if (list != null) {
				activity.playlist = list;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				// This keeps the service's current track selected in the new list, and does
				// nothing when no service is bound.
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				// The loaded list is written back to its file.
				activity.savePlaylist();

				if (same) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}

				// The display is refreshed after the swap so that isPlayingPlaylist compares
				// against the new list. A service found paused on it then blinks the time, as the
				// Paused broadcast does.
				activity.updatePlayerViews();
				if (activity.audioService != null  &&  activity.isPlayingPlaylist()) {
					if (activity.audioService.getState() == PlaybackState.Paused) {
						activity.startTimeBlink();
					}
				}
			}
		} else if ("com.brivitro.usahits.Radio122202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist was usable, so it is rebuilt from the resource arrays.
			activity.expandPlaylist();
		} else if ("com.brivitro.usahits.Radio122202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// The same check as for a loaded list, made before activity.playlist changes so that
			// it compares the service with the old list.
			boolean same = true;
			if (activity.audioService == null
					||  (activity.audioService.getPlaylist() != null  &&  ! activity.audioService.getPlaylist().isSameAs(activity.playlist))) {
				same = false;
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist list = Radio122202_PlaylistManager.getCurrentPlaylist();
			// An expanded list is not saved here, because expandPlaylist asks the manager to save
			// after expanding.
			if (list != null) {
				activity.playlist = list;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());

				if (same) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
			}
			// The spinner is hidden even when no playlist came back.
			activity.hideRefreshProgress();
		} else if ("com.brivitro.usahits.Radio122202.PlaylistManager.broadcast.ERROR".equals(action)) {
			// A missing status extra leaves the spinner as it is.
			String status = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws on an unknown status name. Only ERROR_EXPANDING hides the
				// spinner.
				PlaylistStatus result = PlaylistStatus.valueOf(status);
				switch (result) {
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
