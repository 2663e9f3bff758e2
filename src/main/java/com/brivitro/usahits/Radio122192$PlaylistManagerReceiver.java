/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist is read
 * from the manager's static current-playlist slot, not from the intent. It gets repeat OFF and the
 * activity's current mode, goes to the service and is shown in the list. A load that finds nothing
 * starts an expansion. An expansion error only hides the refresh spinner.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handle messages from the playlist manager */
public class Radio122192$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio122192 activity;

	public Radio122192$PlaylistManagerReceiver(final Radio122192 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.brivitro.usahits.Radio122192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// samePlaylist is computed before activity.playlist is replaced, so it compares the
			// service's playlist with the old one. A service holding no playlist counts as the
			// same.
			final boolean samePlaylist = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode mode = activity.getPlaylistMode();
			/** Get loaded playlist */
			Playlist receivedPlaylist = Radio122192_PlaylistManager.getCurrentPlaylist();
			// A null slot leaves the activity's playlist and list as they were.
			if (receivedPlaylist != null) {
				activity.playlist = receivedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setMode(mode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				// Only the loaded branch asks for a save; expandPlaylist sends
				// SAVE_AFTER_EXPANDING with its own request.
				activity.savePlaylist();
				if (samePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				activity.updateNowPlayingUi();
				// A service paused on this playlist gets its time display started again through
				// startTimeBlink.
				if (activity.audioService != null && activity.isPlayingThisPlaylist()
						&& activity.audioService.getState() == PlaybackState.Paused) {
					activity.startTimeBlink();
				}
			}
		} else if ("com.brivitro.usahits.Radio122192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		} else if ("com.brivitro.usahits.Radio122192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			final boolean samePlaylist = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode mode = activity.getPlaylistMode();
			/** Get expanded playlist */
			Playlist receivedPlaylist = Radio122192_PlaylistManager.getCurrentPlaylist();
			if (receivedPlaylist != null) {
				activity.playlist = receivedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setMode(mode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				if (samePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}
			// The spinner is hidden even when the slot was null.
			activity.hideRefreshProgress();
		} else if (!"com.brivitro.usahits.Radio122192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.brivitro.usahits.Radio122192.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String statusText = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				// valueOf throws for a status name that is not a PlaylistStatus constant; only
				// ERROR_EXPANDING leads to any action.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
