/*
 * Connects the activity to the audio service and reconciles their playlists once binding
 * completes. On connect it stores the service, marks it bound, refreshes the now-playing UI and
 * restores the paused look if the service is paused on this playlist. Then, if the activity has a
 * playlist, it either gives it to an empty service or adopts the service's differing playlist.
 * Disconnect only clears serviceBound.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio122192AudioServiceConnection implements ServiceConnection {
    final Radio122192 radio;

    Radio122192AudioServiceConnection(Radio122192 radio) { this.radio = radio; }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;
        radio.updateNowPlayingUi();
        // A paused service already on this playlist is shown as paused as soon as it binds.
        if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
            radio.restorePausedState();
        }
        if (radio.playlist != null && radio.audioService != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // An absent or empty service playlist receives the activity's playlist, which is
                // then refreshed and given the default repeat mode.
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refreshPlaylist();
                radio.audioService.setRepeatMode(Radio122192.defaultRepeatMode());
            } else if (radio.playlist.differsFrom(servicePlaylist)) {
                // When both playlists exist and differ, the service's copy wins: the activity and
                // its adapter switch to it and the activity's own list is dropped.
                radio.playlist = servicePlaylist;
                radio.audioService.refreshPlaylist();
                radio.audioService.setRepeatMode(Radio122192.defaultRepeatMode());
                Radio122192.defaultRepeatMode();
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) adapter.setPlaylist(servicePlaylist);
            }
            Radio122192.defaultRepeatMode();
            // After reconciliation, restoreSelection triggers refreshList on the ListView so the
            // list shows whichever playlist was kept.
            if (radio.restoreSelection) {
                radio.refreshList(radio.getListView());
            }
        }
    }

    public final void onServiceDisconnected(ComponentName name) {
        // audioService is left set here, so checks for a null service still see the old reference.
        radio.serviceBound = false;
    }
}
