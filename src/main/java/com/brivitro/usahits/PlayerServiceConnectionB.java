/*
 * Connects Radio122212 to the audio service. On connect it stores the service, sets
 * serviceConnected and refreshes the now-playing UI, restoring the paused display when the service
 * is paused on this activity's playlist. If the service holds a different non-empty playlist, the
 * activity adopts it and repoints its adapter. If the service has none, the activity's playlist is
 * handed over. A set refreshOnStart refreshes the list once. Disconnect only clears
 * serviceConnected.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnectionB implements ServiceConnection {
    final Radio122212 activity;

    PlayerServiceConnectionB(Radio122212 pradio) {
        super();
        this.activity = pradio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioService = ((AudioService)((ServiceBinder)service).getService());
        activity.serviceConnected = true;

        activity.updateNowPlayingUi();

        if (activity.audioService != null) {
            // Shows the paused state right away when the service is paused on this activity's playlist.
            if (activity.isServiceOnPlaylist() && (activity.audioService.getState() == PlaybackState.Paused)) { // Currently paused
                Radio122212.restorePausedState(activity);
            }
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // A null or zero-size service playlist takes the else branch, and the activity's list
            // overwrites it.
            if (playlist != null && playlist.size() != 0) { // Service has a playlist
                if (activity.playlist.differsFrom(playlist)) {
                    // Adopts the service's playlist in place of the activity's own.
                    activity.playlist = playlist;
                    activity.audioService.refreshPlaylist();
                    activity.audioService.setRepeatMode(Radio122212.defaultRepeatMode());
                    Radio122212.defaultRepeatMode();

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
            } else { // No playlist in service
                // Set playlist on service
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setRepeatMode(Radio122212.defaultRepeatMode());
            }
            Radio122212.defaultRepeatMode();

            // Cleared right after refreshing, so the list refresh happens once per setting of the
            // flag.
            if (activity.refreshOnStart) {
                activity.refreshList(activity.getListView());
                activity.refreshOnStart = false;
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceConnected = false;
    }
}
