/*
 * Handles Radio122185's binding to the audio service. On connect it stores the service, sets
 * serviceBound and updates the now-playing UI, and restores the paused display when this playlist
 * is paused in the service. It then makes the activity and service agree on one playlist.
 * Disconnection clears serviceBound only.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection2 implements ServiceConnection {
    final Radio122185 radio;

    PlaybackServiceConnection2(Radio122185 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName comp, IBinder binder) {
        // Casting fails with ClassCastException unless the binder is a ServiceBinder whose service
        // is an AudioService.
        this.radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.radio.serviceBound = true;
        this.radio.updateNowPlayingUi();
        // Paused playback of this playlist restores the paused display on connect.
        if (this.radio.audioService != null && this.radio.isServicePlayingPlaylist() && this.radio.audioService.getState() == PlaybackState.Paused) {
            this.radio.restorePausedState();
        }
        // Nothing below runs unless both the activity's playlist and the service exist.
        if (!(this.radio.playlist == null || this.radio.audioService == null)) {
            Playlist pl = this.radio.audioService.getPlaylist();
            // The service adopts the activity's playlist when it has none or an empty one, then
            // refreshes and takes the default repeat mode.
            if (pl == null || pl.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refreshPlaylist();
                AudioService service = this.radio.audioService;
                Radio122185 owner = this.radio;
                service.setRepeatMode(Radio122185.defaultRepeatMode());
            } else if (this.radio.playlist.differsFrom(pl)) {
                this.radio.playlist = pl;
                this.radio.audioService.refreshPlaylist();
                AudioService service = this.radio.audioService;
                Radio122185 owner = this.radio;
                service.setRepeatMode(Radio122185.defaultRepeatMode());
                PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(pl);
                }
            }
            // syncPlaylist and refreshList run only when restorePending is set, and only after the
            // playlist sync above.
            if (this.radio.restorePending) {
                this.radio.syncPlaylist(this.radio.playlist);
                this.radio.refreshList(this.radio.getListView());
            }
        }
    }

    public final void onServiceDisconnected(ComponentName comp) {
        // audioService keeps its last value after disconnection.
        this.radio.serviceBound = false;
    }
}
