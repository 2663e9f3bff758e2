/*
 * Handles the playlist manager's broadcasts for the radio list activity. For a loaded or expanded
 * playlist, the receiver: fetches the list from the manager's static current playlist; sets repeat
 * OFF and the activity's play mode; installs it as the activity's playlist; hands it to the audio
 * service; and shows it in the list. A loaded list is also saved back. A not-loaded result
 * triggers expansion from the local resources. The expanded result and an expansion error both
 * hide the refresh spinner.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122187$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio122187 activity;

    public Radio122187$PlaylistManagerReceiver(Radio122187 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if ("com.brivitro.usahits.Radio122187.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            // Computed before activity.playlist is replaced, so it compares the service's list
            // with the old one. It is true when the service has no playlist or has the same
            // playlist, meaning the service should follow the new list.
            boolean isCurrent = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // Repeat mode is reset to OFF on every load. Play mode is read through getPlayMode
            // before the swap, so it comes from the old playlist or, failing that, from the
            // service.
            RepeatMode savedRepeatMode = RepeatMode.OFF;
            PlaylistMode playMode = activity.getPlayMode();
            // The loaded Playlist object is not carried in the intent; it is picked up from the
            // manager's static slot.
            Playlist newList = Radio122187_PlaylistManager.getCurrentPlaylist();

            // A null result leaves the current playlist, list and service untouched.
            if (newList != null) {
                activity.playlist = newList;
                activity.playlist.setRepeatMode(savedRepeatMode);
                activity.playlist.setPlayMode(playMode);
                // Must run after the field is replaced: syncServicePlaylist compares the service's
                // list with activity.playlist. It passes the new list on, except when the service
                // holds a different playlist.
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity
                        .getListView());
                // savePlaylist publishes this playlist through the manager's static slot again
                // before asking the manager to write the cache file.
                activity.savePlaylist();

                if (isCurrent) {
                    // Update the playlist of the audio service.

                    activity.audioService
                            .setPlaylist(activity.playlist);
                    activity.audioService.refreshState();
                }

                // Show the current track title and position, if available.

                activity.updateNowPlaying();

                // A service already paused on this playlist gets its blinking time back, because
                // updateNowPlaying does not start the blink.
                if (activity.audioService != null
                        && activity.isPlaylistPlaying()
                        && activity.audioService
                        .getPlaybackState() == PlaybackState.Paused) {
                    activity.startTimeBlink();
                }
            }
        } else if ("com.brivitro.usahits.Radio122187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // Playlist was not loaded from the cache file, so expand it
            // from the local resources.
            activity.expandPlaylist();
        } else if ("com.brivitro.usahits.Radio122187.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // Same steps as the loaded branch, except that nothing is saved here. The EXPAND
            // request built by expandPlaylist already asks the manager to save after expanding.
            boolean isCurrent = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playMode = activity.getPlayMode();
            Playlist expanded = Radio122187_PlaylistManager.getCurrentPlaylist();

            if (expanded != null) {
                activity.playlist = expanded;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayMode(playMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity
                        .getListView());

                if (isCurrent) {
                    // Update the playlist of the audio service.

                    activity.audioService
                            .setPlaylist(activity.playlist);
                    activity.audioService.refreshState();
                }
            }

            // Runs even when the expanded playlist is null, so every PLAYLIST_EXPANDED broadcast
            // clears the spinner that expandPlaylist started.
            activity.hideRefreshSpinner();
        } else if ("com.brivitro.usahits.Radio122187.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            // The playlist was saved to the cache file.
        } else if ("com.brivitro.usahits.Radio122187.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText = intent
                    .getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");

            if (statusText != null) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for an unknown STATUS
                // name. A missing extra skips the switch entirely.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                // Only an expansion error needs a UI change here: it ends the spinner that
                // expandPlaylist showed.
                switch (status) {
                    case ERROR_EXPANDING:
                        // Hide the refresh progress indicator.
                        activity.hideRefreshSpinner();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
