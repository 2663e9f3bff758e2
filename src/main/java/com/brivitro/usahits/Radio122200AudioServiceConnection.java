/*
 * Binds Radio122200 to the audio service and reconciles the two playlists on connect. The callback
 * records the service, sets serviceBound, refreshes the playback UI and restores a paused state
 * when the service is paused on this activity's playlist. If the service's playlist is empty, it
 * receives the activity's playlist; if it holds a different one, the activity adopts it. Playback
 * and the repeat mode are then started. On disconnect only serviceBound is cleared, and
 * audioService keeps its last reference.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Connection to the audio service for Radio122200.
final class Radio122200AudioServiceConnection implements ServiceConnection {

    final Radio122200 radio;

    Radio122200AudioServiceConnection(Radio122200 radio) {
        this.radio = radio;
    }

    // bound to audio service: sync its playlist with the activity's
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to ServiceBinder, so any other binder type throws ClassCastException
        // here.
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;
        radio.updatePlaybackUi();
        // A service that is paused while already on this activity's playlist is shown as paused.
        if (radio.audioService != null && radio.isPlayingThisPlaylist()
                && radio.audioService.getPlaybackState() == PlaybackState.Paused) {
            radio.restorePausedState();
        }
        if (radio.playlist != null && radio.audioService != null) {
            Playlist asPlaylist = radio.audioService.getPlaylist();
            // A null or empty service playlist is filled from the activity. A different non-empty
            // one wins instead and replaces the activity's playlist and the adapter's, so the list
            // shows what the service plays. An equal playlist restarts nothing.
            if (asPlaylist == null || asPlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.play();
                radio.audioService.setRepeatMode(Radio122200.currentRepeatMode());
            } else if (radio.playlist.isDifferent(asPlaylist)) {
                radio.playlist = asPlaylist;
                radio.audioService.play();
                radio.audioService.setRepeatMode(Radio122200.currentRepeatMode());
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(asPlaylist);
                }
            }
            // This runs after the branch above, so it pushes radio.playlist as just reconciled,
            // which may be the service's own playlist.
            if (radio.freshStart) {
                radio.updateServicePlaylist(radio.playlist);
                radio.refreshList(radio.getListView());
            }
        }
    }

    // disconnected from audio service
    @Override
    public void onServiceDisconnected(ComponentName className) {
        radio.serviceBound = false;
    }
}
