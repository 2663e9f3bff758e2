/*
 * Handles the playlist manager service's broadcasts for Radio122200. On a loaded or expanded
 * playlist it takes the object from Radio122200_PlaylistManager.getCurrentPlaylist and gives it
 * the activity's current play mode and repeat OFF. It then stores it as the activity's playlist,
 * passes it to the audio service and shows it in the list. A successful load also saves the
 * playlist again. A failed load makes the activity request an expansion instead. An expansion, or
 * an ERROR broadcast whose status is ERROR_EXPANDING, hides the refresh progress. The activity
 * registers it in onStart and unregisters it in onStop.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for Radio122200 playlist manager intents.
 */
public class Radio122200$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * The activity whose playlist, list and service this receiver updates; fixed at construction.
     */
    final Radio122200 activity;

    /**
     * Create a new instance for notifying the specified activity about receiver
     * events.
     *
     * @param activity the activity to notify
     */
    public Radio122200$PlaylistManagerReceiver(Radio122200 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.brivitro.usahits.Radio122200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // needToReplace is decided before activity.playlist is overwritten. It holds when the
            // service has no playlist, or has one with the same id as the old activity playlist,
            // so the service is never taken off a different playlist.
            boolean needToReplace = false;
            if ((activity.audioService != null) &&
                    ((activity.audioService.getPlaylist() == null) ||
                            (activity.audioService.getPlaylist().hasSameId(activity.playlist)))) {
                needToReplace = true;
            }
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
            Playlist newPlaylist = null;

            // The mode is read while the old playlist is still in place, so the new playlist
            // inherits the old one's mode, or else the service's, or else SEQUENTIAL.
            playlistMode = activity.getPlaylistMode();
            newPlaylist = Radio122200_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                // Repeat is reset to OFF on every load, whatever the user had chosen before.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setMode(playlistMode);

                // updateServicePlaylist moves the new playlist to the service's current track when
                // both share an id, and copies the service's state onto it.
                activity.updateServicePlaylist(activity.playlist);

                activity.refreshList(activity.getListView());
                // Only the load path saves again here; the expand request made by expandPlaylist
                // carries SAVE_AFTER_EXPANDING instead.
                activity.savePlaylist();

                if (needToReplace) {
                    // needToReplace can only be true when audioService was non-null at the check
                    // above.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.updatePlaybackUi();

                if ((activity.audioService != null) &&
                        (activity.isPlayingThisPlaylist())) {
                    // A service found paused on this playlist has its blink ticker stopped here,
                    // because updatePlaybackUi only sets the buttons and time.
                    if (activity.audioService.getState() == PlaybackState.Paused) {
                        if (activity.progressIndicator != null) {
                            activity.progressIndicator.stop();
                        }
                    }
                }
            }
        } else if ("com.brivitro.usahits.Radio122200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Expand the playlist after it couldn't be loaded
            activity.expandPlaylist();
        } else if ("com.brivitro.usahits.Radio122200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same needToReplace rule as for a loaded playlist, decided before activity.playlist
            // changes.
            boolean needToReplace = false;
            if ((activity.audioService != null) &&
                    ((activity.audioService.getPlaylist() == null) ||
                            (activity.audioService.getPlaylist().hasSameId(activity.playlist)))) {
                needToReplace = true;
            }
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
            Playlist newPlaylist = null;

            playlistMode = activity.getPlaylistMode();
            newPlaylist = Radio122200_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setMode(playlistMode);

                activity.updateServicePlaylist(activity.playlist);

                activity.refreshList(activity.getListView());

                if (needToReplace) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }

            // Progress is hidden whether or not the manager had a playlist to give.
            activity.hideProgress();
        } else if (!"com.brivitro.usahits.Radio122200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.brivitro.usahits.Radio122200.PlaylistManager.broadcast.ERROR".equals(action)) {
            // STATUS has to hold a PlaylistStatus constant name for valueOf. Only ERROR_EXPANDING
            // hides the progress; other error statuses leave it running.
            String statusText = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");

            if (statusText != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideProgress();
                        break;
                    default:
                            break;
                }
            }
        }
    }
}
