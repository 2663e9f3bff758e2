package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/*
 * Connection to the AudioService. Once connected, the activity
 * has an object through which it can communicate with the service.
 */
final class AudioServiceConnection122198 implements ServiceConnection
{
    final Radio122198 radio;
    
    AudioServiceConnection122198(final Radio122198 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName comp, final IBinder binder) {
        // The binder must be a ServiceBinder that returns an AudioService, or these casts throw.
        this.radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.radio.serviceConnected = true;
        this.radio.syncPlaybackState();
        this.radio.updateNowPlayingUi();
        // A paused service is shown as paused on reconnect only while the activity is playing its playlist.
        if (this.radio.audioService != null && this.radio.isPlayingPlaylist() && this.radio.audioService.getState() == PlaybackState.Paused) {
            this.radio.progressTimer.start();
        }
        if (this.radio.playlist != null && this.radio.audioService != null) {
            final Playlist playlist = this.radio.audioService.getPlaylist();
            // A missing or empty service playlist is given the activity's playlist, then prepared
            // and given the current play mode.
            if (playlist == null || playlist.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refreshPlaylist();
                this.radio.audioService.setRepeatMode(Radio122198.defaultRepeatMode());
            }
            else if (this.radio.playlist.isDifferentFrom(playlist)) {
                this.radio.playlist = playlist;
                this.radio.audioService.refreshPlaylist();
                this.radio.audioService.setRepeatMode(Radio122198.defaultRepeatMode());
                Radio122198.defaultRepeatMode();
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.radio.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            Radio122198.defaultRepeatMode();
            // On first launch the list is refreshed once both playlist and service exist: it
            // restores the scroll position and may start the first track.
            if (this.radio.needsInitialLoad) {
                this.radio.populateList(this.radio.getListView());
            }
        }
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        // Only the flag is cleared. audioService keeps its last reference.
        this.radio.serviceConnected = false;
    }
}
