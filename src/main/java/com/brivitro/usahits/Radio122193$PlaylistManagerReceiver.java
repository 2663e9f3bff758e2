/*
 * Applies the playlist manager's results to the radio list activity: the playlist it produced is
 * read from the manager's static current playlist, not from the broadcast, and becomes the
 * activity's playlist. A load that fails is turned into an expand request, and an expand that
 * finishes or reports ERROR_EXPANDING clears the refresh spinner. The status in an error broadcast
 * is parsed as a PlaylistStatus name.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This receiver listens for whether a playlist has been loaded, expanded or
 * saved by the playlist manager. If the saved playlist could not be loaded,
 * the playlist is expanded instead.
 */
public class Radio122193$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio122193 activity;

    public Radio122193$PlaylistManagerReceiver(Radio122193 a) {
        super();
        activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.brivitro.usahits.Radio122193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the activity's playlist is replaced: this block updates the service
            // only if it holds no playlist or still holds the old one, so a service on some other
            // playlist is not switched here.
            boolean updateService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSame(activity.playlist));

            // A loaded playlist starts with repeat off, while the shuffle mode is carried over
            // from the playlist being replaced, or from the service, or SEQUENTIAL.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.getPlaylistMode();
            // A null playlist from the manager leaves everything as it was.
            Playlist loadedPlaylist = Radio122193_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // Hands the new playlist to the service, keeping the service's current track
                // selected when it can be found in it.
                activity.syncServicePlaylist(activity.playlist);

                activity.refreshListAdapter(activity.getListView());

                // Writes the loaded playlist back through the manager's save action.
                activity.savePlaylist();

                //
                // If the service handle is set, then make sure that the
                // service has the most recent playlist.
                //

                if (updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                activity.updatePlaybackUi();

                //
                // If this playlist is paused, start the paused indicator.
                //

                if (activity.audioService != null) {
                    // When the service is found paused on this playlist, the ticker is started, as
                    // the Paused state broadcast would do.
                    if (activity.isPlayingPlaylist()) {
                        if (activity.audioService.getState() == PlaybackState.Paused) {
                            if (activity.progressTicker != null) {
                                activity.progressTicker.start();
                            }
                        }
                    }
                }
            }
        }
        else if ("com.brivitro.usahits.Radio122193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // expandPlaylist sends the expand request and shows the refresh spinner.
            activity.expandPlaylist();
        }
        else if ("com.brivitro.usahits.Radio122193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same order as for a loaded playlist; no save is sent here because expandPlaylist
            // asks the manager to save after expanding.
            boolean updateService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSame(activity.playlist));

            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist expandedPlaylist = Radio122193_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);

                activity.refreshListAdapter(activity.getListView());

                //
                // If the service handle is set, then make sure that the
                // service has the most recent playlist.
                //

                if (updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }

            // The spinner is hidden even when the manager produced no playlist.
            activity.hideRefreshSpinner();
        }
        else if ("com.brivitro.usahits.Radio122193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved.
        }
        else if ("com.brivitro.usahits.Radio122193.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws on a status name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING has an effect.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING: {
                        activity.hideRefreshSpinner();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
