/*
 * Stores the bound AudioService on Radio122209 and marks it bound. It updates the now-playing
 * display, starts blinking if this playlist is paused, and then reconciles playlists. The service
 * takes the activity's playlist when it has none, and the activity takes the service's when they
 * differ. The first connection after initialRefresh is set also refreshes the list once.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection4 implements ServiceConnection {

    final Radio122209 radio;

    PlaybackServiceConnection4(Radio122209 radio) {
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
        Radio122209.usesVideo();
        radio.updateNowPlaying();

        if (radio.audioService != null
                && radio.isPlayingPlaylist()
                && radio.audioService.getState() == PlaybackState.Paused) {
            Radio122209.startBlinking(radio);
        }

        if (radio.playlist != null) {
            if (radio.audioService != null) {
                servicePlaylist = radio.audioService.getPlaylist();
                // An absent or empty service playlist is filled from the activity, refreshed, and
                // given the default repeat mode.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                    radio.audioService.setRepeatMode(Radio122209.defaultRepeatMode());
                } else if (radio.playlist.differsFrom(servicePlaylist)) {
                    radio.playlist = servicePlaylist;
                    radio.audioService.refresh();
                    radio.audioService.setRepeatMode(Radio122209.defaultRepeatMode());
                    Radio122209.defaultRepeatMode();
                    // The list adapter must be a PlaylistAdapter, or this cast throws.
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                Radio122209.defaultRepeatMode();

                // initialRefresh is cleared right after the refresh, so it runs once per set flag.
                if (radio.initialRefresh) {
                    Radio122209.refreshList(radio, radio.getListView());
                    Radio122209.clearInitialRefresh(radio);
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        radio.serviceBound = false;
    }
}
