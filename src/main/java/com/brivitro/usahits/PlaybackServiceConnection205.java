/*
 * Connects the radio to the playback service. On connect it stores the service, refreshes the
 * progress display and restores a paused player. It then reconciles the playlist held by the
 * screen with the one held by the service.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection205 implements ServiceConnection {
    final Radio122205 radio;

    PlaybackServiceConnection205(Radio122205 radio) {
        this.radio = radio;
    }
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.radio.serviceBound = true;
        this.radio.updateProgress();
        // The paused player is restored only when three things hold: the service is present, the
        // screen is showing the playing playlist, and the service reports Paused.
        if (!(this.radio.audioService == null || !this.radio.isPlayingPlaylist() || this.radio.audioService.getPlaybackState() != PlaybackState.Paused)) {
            this.radio.restorePausedPlayer();
        }
        if (this.radio.playlist != null && this.radio.audioService != null) {
            Playlist current = this.radio.audioService.getPlaylist();
            // A service with no playlist, or an empty one, takes the screen's playlist. It is then
            // refreshed and given the screen's repeat mode.
            if (current == null || current.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refreshPlaylist();
                this.radio.audioService.setRepeatMode(Radio122205.getRepeatMode());
            } else if (this.radio.playlist.isDifferentFrom(current)) {
                this.radio.playlist = current;
                this.radio.audioService.refreshPlaylist();
                this.radio.audioService.setRepeatMode(Radio122205.getRepeatMode());
                PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(current);
                }
            }
            // needsListRefresh forces the current playlist back to the service and rebuilds the
            // list adapter. This happens after either branch above.
            if (this.radio.needsListRefresh) {
                this.radio.syncServicePlaylist(this.radio.playlist);
                this.radio.updateListAdapter(this.radio.getListView());
            }
        }
    }
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the bound flag is cleared here. The audioService field is not reset.
        this.radio.serviceBound = false;
    }
}
