/*
 * Connects Radio122211 to the audio service and reconciles their playlists. On connect it stores
 * the service, sets serviceBound and refreshes the playback UI, starting the ticker when the
 * service is paused on this activity's playlist. A non-empty service playlist that differs from
 * the activity's replaces the activity's list and is pushed to its adapter. When the service has
 * no playlist, the activity's list is given to it. A pending needsInitialSync triggers one list
 * update. Disconnect only clears serviceBound.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection3 implements ServiceConnection {
    final Radio122211 activity;

    PlayerServiceConnection3(Radio122211 pradio) {
        super();
        this.activity = pradio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioService = ((AudioService)((ServiceBinder)service).getService());
        activity.serviceBound = true;

        activity.refreshPlaybackUi();

        if (activity.audioService != null) {
            // A service that is paused on this playlist is shown as paused as soon as the connection is made.
            if (activity.isPlaylistPlaying() && (activity.audioService.getState() == PlaybackState.Paused)) {
                activity.startTicker();
            }
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // An empty service playlist counts as none, so the activity's list replaces it.
            if (playlist != null && playlist.size() != 0) { // Service has a playlist
                if (activity.playlist.differsFrom(playlist)) {
                    // Here the service's list wins, and the activity's previous list is discarded.
                    activity.playlist = playlist;
                    activity.audioService.refreshPlaylist();
                    activity.audioService.setRepeatMode(Radio122211.defaultRepeatMode());
                    Radio122211.defaultRepeatMode();

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
            } else { // No playlist in service
                // Set playlist on service
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setRepeatMode(Radio122211.defaultRepeatMode());
            }
            Radio122211.defaultRepeatMode();

            // The flag is cleared after one update, so later reconnects skip it unless it is set
            // again.
            if (activity.needsInitialSync) {
                activity.updateListAdapter(activity.getListView());
                activity.needsInitialSync = false;
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
