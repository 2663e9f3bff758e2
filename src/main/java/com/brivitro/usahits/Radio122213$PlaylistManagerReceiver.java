/*
 * Reacts to the playlist manager's broadcasts for the radio activity. A loaded or expanded
 * playlist is read from the manager's static current playlist, given repeat mode OFF and the
 * activity's current shuffle mode, synced into the audio service and shown in the list; a loaded
 * one is also saved back. A "not loaded" broadcast starts an expansion, and an expansion result or
 * an ERROR carrying status ERROR_EXPANDING hides the refresh spinner.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122213$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio122213 activity;

    public Radio122213$PlaylistManagerReceiver(Radio122213 radio122213) {
        activity = radio122213;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cleared below when there is no service or it plays a different playlist; while it stays
        // true the new list is also pushed straight into the service.
        boolean alreadyStreaming = true;
        String action = intent.getAction();

        if ("com.brivitro.usahits.Radio122213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // && binds tighter than ||, so this reads: no service, or a service playlist that
            // differs from the activity's old playlist. A service holding no playlist keeps the
            // flag true. The test runs before activity.playlist is replaced.
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                alreadyStreaming = false;
            }

            // Playlist loaded. Use it.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.currentPlaylistMode();
            // May be null when the manager holds no playlist; the activity then keeps its old
            // playlist and nothing else in this branch happens.
            Playlist loadedPlaylist = Radio122213_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateList(activity.getListView());
                activity.savePlaylist();
                // The flag can only still be true when audioService is non-null, because a null
                // service clears it above.
                if (alreadyStreaming) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.updateNowPlaying();

                // Restores the blinking clock for a paused player of this playlist;
                // updateNowPlaying above does not start it.
                if (activity.audioService != null && activity.isPlaybackActive()
                        && activity.audioService.getState() == PlaybackState.Paused) {
                    activity.startTimeBlink();
                }
            }
        } else if ("com.brivitro.usahits.Radio122213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // Playlist expired or not present. Expand it from asset.
            activity.expandPlaylist();
        } else if ("com.brivitro.usahits.Radio122213.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                alreadyStreaming = false;
            }
            // Playlist expanded. Use it.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.currentPlaylistMode();
            Playlist loadedPlaylist = Radio122213_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateList(activity.getListView());
                if (alreadyStreaming) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }
            // Hidden whether or not a playlist came back, ending the spinner that expandPlaylist
            // showed.
            activity.hideRefreshProgress();
        } else if (!"com.brivitro.usahits.Radio122213.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.brivitro.usahits.Radio122213.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra(
                    "com.brivitro.usahits.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // Enum.valueOf throws if the status names no PlaylistStatus constant; only
                // ERROR_EXPANDING changes anything.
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
