/*
 * Handles the playlist manager's broadcasts for the radio list activity. LOADED and EXPANDED take
 * the manager's current playlist, force repeat off, apply the activity's playlist mode, hand it to
 * the audio service and redraw the list. NOT_LOADED asks the activity to rebuild the playlist by
 * expanding it. Only the expanding outcomes, success or an ERROR with status ERROR_EXPANDING, hide
 * the refresh spinner. LOADED alone also saves the playlist and restarts the progress driver for a
 * paused service.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122206$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio122206 activity;

    public Radio122206$PlaylistManagerReceiver(Radio122206 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("com.brivitro.usahits.Radio122206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Worked out before activity.playlist is replaced: true when the service has no
            // playlist or plays the one this activity showed until now. Only then is the service
            // switched to the new playlist below, so a service playing another playlist keeps it.
            boolean pendingFlagLocal = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            // A loaded playlist always starts with repeat off, whatever the shuffle mode.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.getPlaylistMode();
            // The manager keeps its result in a static holder; this reads it rather than anything
            // carried by the intent.
            Playlist playlist = Radio122206_PlaylistManager.getCurrentPlaylist();

            if (playlist != null) {

                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // syncServicePlaylist may copy the service's current track into the new playlist
                // before the list is redrawn.
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());

                // Saving right after loading writes the playlist back with the mode changes
                // applied above.
                activity.savePlaylist();

                if (pendingFlagLocal) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.updateNowPlaying();

                if ((activity.audioService != null) && activity.isPlayingPlaylist()) {
                    // A paused service gets the same progress-driver start that a Paused state
                    // broadcast would give.
                    if ((activity.audioService.getState() == PlaybackState.Paused)) {
                        if (activity.progressDriver != null) {
                            activity.progressDriver.start();
                        }
                    }
                }
            }

        } else if ("com.brivitro.usahits.Radio122206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

            // No saved playlist could be loaded, so one is built from the resource arrays; its
            // result arrives as PLAYLIST_EXPANDED.
            activity.expandPlaylist();

        } else if ("com.brivitro.usahits.Radio122206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Same steps as LOADED, except that the playlist is not saved here and the spinner is
            // hidden even when no playlist is returned.
            boolean pendingFlagLocal = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist playlist = Radio122206_PlaylistManager.getCurrentPlaylist();

            if (playlist != null) {

                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());

                if (pendingFlagLocal) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }
            activity.hideRefreshProgress();

        } else if ("com.brivitro.usahits.Radio122206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        } else if ("com.brivitro.usahits.Radio122206.PlaylistManager.broadcast.ERROR".equals(action)) {

            String statusText = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
            if (statusText != null) {

                // Enum.valueOf throws for a name that is not a PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                switch (status) {

                // Only ERROR_EXPANDING stops the spinner; other statuses leave the screen as it
                // is.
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
