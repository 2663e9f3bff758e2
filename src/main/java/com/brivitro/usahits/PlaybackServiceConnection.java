/*
 * Handles the activity's binding to the audio service. On connect it stores the service, sets
 * bound and refreshes the now-playing display, then restores the paused display if needed. After
 * that it reconciles the activity's playlist with the service's. Disconnection only clears bound
 * and leaves audioService set.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    final Radio122184 radio;

    PlaybackServiceConnection(Radio122184 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName comp, IBinder binder) {
        // The binder must be a ServiceBinder holding an AudioService, or the casts throw
        // ClassCastException.
        this.radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.radio.bound = true;
        Radio122184 activity = this.radio;
        Radio122184.access$3800();
        this.radio.updateNowPlaying();
        // Paused playback of this playlist triggers restorePausedState on connect.
        if (this.radio.audioService != null && this.radio.isPlayingPlaylist() && this.radio.audioService.getState() == PlaybackState.Paused) {
            this.radio.restorePausedState();
        }
        // Reconciliation needs both a playlist and a service; without a playlist, the initialSync
        // step below is skipped too.
        if (!(this.radio.playlist == null || this.radio.audioService == null)) {
            Playlist pl = this.radio.audioService.getPlaylist();
            // A missing or empty service playlist, as after a fresh service start, is replaced by
            // the activity's playlist. The service then refreshes it and receives the default
            // repeat mode.
            if (pl == null || pl.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refreshPlaylist();
                AudioService service = this.radio.audioService;
                Radio122184 owner = this.radio;
                service.setRepeatMode(Radio122184.defaultRepeatMode());
            } else if (this.radio.playlist.differsFrom(pl)) {
                this.radio.playlist = pl;
                this.radio.audioService.refreshPlaylist();
                AudioService service = this.radio.audioService;
                Radio122184 owner = this.radio;
                service.setRepeatMode(Radio122184.defaultRepeatMode());
                Radio122184 listOwner = this.radio;
                Radio122184.defaultRepeatMode();
                // The adapter may be null before the list is set up, so the update is skipped
                // then.
                PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(pl);
                }
            }
            Radio122184 owner = this.radio;
            Radio122184.defaultRepeatMode();
            // syncPlaylist and refreshList run only when initialSync is set, and only after the
            // playlist sync above.
            if (this.radio.initialSync) {
                this.radio.syncPlaylist(this.radio.playlist);
                this.radio.refreshList(this.radio.getListView());
            }
        }
    }

    /**
     * audioService is not cleared here, so code that checks only audioService for null can still
     * reach the disconnected service.
     */
    public final void onServiceDisconnected(ComponentName comp) {
        this.radio.bound = false;
    }
}
