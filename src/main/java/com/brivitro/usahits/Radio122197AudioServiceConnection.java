/*
 * Wires Radio122197 to the bound audio service. On connect it stores the service, marks it
 * connected and refreshes the now-playing display. It then reconciles the two playlists: a service
 * with no tracks adopts the activity's list, and a service holding a different list hands its own
 * list to the activity and the list adapter. Disconnect only lowers the flag, so audioService can
 * still be non-null while serviceConnected is false.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio122197AudioServiceConnection implements ServiceConnection
{
    final Radio122197 radio;
    
    Radio122197AudioServiceConnection(final Radio122197 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // The binder must be a ServiceBinder that returns an AudioService, or these casts throw.
        this.radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.radio.serviceConnected = true;
        // This runs before the playlists are reconciled below, so it sees the activity's playlist
        // as it was before a possible swap.
        this.radio.updateNowPlaying();
        // A paused service shows the paused display on reconnect only while it plays the activity's playlist.
        if (this.radio.audioService != null && this.radio.isPlaylistPlaying() && this.radio.audioService.getState() == PlaybackState.Paused) {
            this.radio.restorePausedState();
        }
        // Without an activity playlist there is nothing to hand over or compare, so reconciliation
        // is skipped entirely.
        if (this.radio.playlist != null && this.radio.audioService != null) {
            final Playlist playlist = this.radio.audioService.getPlaylist();
            // A missing or empty service playlist takes the activity's playlist. A different one
            // wins over the activity's, and the list adapter is pointed at it.
            if (playlist == null || playlist.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refreshPlaylist();
                // Whenever the service receives a playlist from either branch, its repeat mode is
                // reset to Radio122197's default.
                this.radio.audioService.setRepeatMode(Radio122197.defaultRepeatMode());
            }
            else if (this.radio.playlist.isDifferentFrom(playlist)) {
                this.radio.playlist = playlist;
                this.radio.audioService.refreshPlaylist();
                this.radio.audioService.setRepeatMode(Radio122197.defaultRepeatMode());
                Radio122197.defaultRepeatMode();
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.radio.getListAdapter();
                if (playlistAdapter != null) {
                    // A null adapter means no list is on screen yet, so only the activity field
                    // takes the new playlist.
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            Radio122197.defaultRepeatMode();
            // On first launch the list is refreshed once both playlist and service exist: it restores
            // the scroll position and may start the first track.
            if (this.radio.firstLaunch) {
                this.radio.refreshList(this.radio.getListView());
            }
        }
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        // Only the flag is cleared. audioService keeps its last reference.
        this.radio.serviceConnected = false;
    }
}
