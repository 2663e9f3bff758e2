/*
 * Stores the bound AudioService on Radio122208 and marks it bound. It refreshes the playback
 * display and restores the paused look if this playlist is paused. It then reconciles playlists:
 * an empty service playlist receives the activity's, and a differing one replaces it. While
 * pendingInitialSync is true, the list is refreshed once.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioServiceConnection implements ServiceConnection {

    final Radio122208 radio;

    RadioServiceConnection(Radio122208 radio) {
        this.radio = radio;
    }

    /**
     * The binder must be a ServiceBinder or the cast throws. Paused playback of this playlist is
     * shown as paused on connect.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;

        Playlist servicePlaylist;
        radio.refreshPlaybackDisplay();

        if (radio.audioService != null
                && radio.isPlayingPlaylist()
                && radio.audioService.getState() == PlaybackState.Paused) {
            radio.restorePausedState();
        }

        if (radio.playlist != null) {
            if (radio.audioService != null) {
                servicePlaylist = radio.audioService.getPlaylist();
                // Null or empty counts as no playlist, so the service is loaded with the
                // activity's and gets Radio122208's repeat mode.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                    radio.audioService.setRepeatMode(Radio122208.getRepeatMode());
                } else if (radio.playlist.differsFrom(servicePlaylist)) {
                    radio.playlist = servicePlaylist;
                    radio.audioService.refresh();
                    radio.audioService.setRepeatMode(Radio122208.getRepeatMode());
                    Radio122208.getRepeatMode();
                    // Throws ClassCastException if the list adapter is not a PlaylistAdapter.
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                Radio122208.getRepeatMode();

                // The flag is cleared right after the refresh, so later reconnects skip it.
                if (radio.pendingInitialSync) {
                    radio.refreshList(radio.getListView());
                    radio.pendingInitialSync = false;
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // audioService is not cleared here, only serviceBound.
        radio.serviceBound = false;
    }
}
