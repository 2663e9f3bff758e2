/*
 * When bound, stores the playback service on the activity, refreshes the controls and the
 * now-playing display, then reconciles the playlists. If the service's playlist is empty, it
 * receives the activity's playlist. If the service's playlist updates the activity's, it replaces
 * it in both the activity and the adapter. While initialLoad is set, onFirstServiceLoad runs and
 * the playlist view is redrawn. A disconnect only clears serviceBound.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class PlaybackConnectionAlt implements ServiceConnection {
    final Radio122191 radio;

    PlaybackConnectionAlt(Radio122191 host) {
        this.radio = host;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.radio.serviceBound = true;
        Radio122191.refreshControls();
        this.radio.updateNowPlaying();
        // A paused service is shown as paused only while the activity's playlist is active.
        if (this.radio.audioService != null && this.radio.isPlaylistActive() && this.radio.audioService.getPlaybackState() == PlaybackState.Paused) {
            Radio122191.restorePausedState(this.radio);
        }
        if (this.radio.playlist != null && this.radio.audioService != null) {
            Playlist p = this.radio.audioService.getPlaylist();
            // A null or empty service playlist gets the activity's list pushed in, followed by a
            // refresh and the current repeat mode.
            if (p == null || p.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refreshPlaylist();
                this.radio.audioService.setRepeatMode(Radio122191.getRepeatMode());
            } else if (this.radio.playlist.isUpdatedBy(p)) {
                this.radio.playlist = p;
                this.radio.audioService.refreshPlaylist();
                this.radio.audioService.setRepeatMode(Radio122191.getRepeatMode());
                Radio122191.getRepeatMode();
                PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(p);
                }
            }
            Radio122191.getRepeatMode();
            // initialLoad gates this setup, which is reached only when both a playlist and a
            // service exist.
            boolean firstLoad = this.radio.initialLoad;
            if (firstLoad) {
                Radio122191.onFirstServiceLoad(this.radio);
                Radio122191.refreshPlaylistView(this.radio);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        this.radio.serviceBound = false;
    }
}
