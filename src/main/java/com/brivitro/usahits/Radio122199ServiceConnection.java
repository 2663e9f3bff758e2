/*
 * On connect it stores the audio service, syncs and redraws the player UI, and starts blinking
 * when that service is paused on this activity's playlist. It then reconciles playlists: an empty
 * service adopts the activity's list, a different one replaces the activity's list and adapter,
 * and in both cases the service is refreshed and given defaultRepeatMode. Disconnect only lowers
 * serviceConnected; audioService keeps its last value.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio122199ServiceConnection implements ServiceConnection {
    
    final Radio122199 radio;
    
    Radio122199ServiceConnection(Radio122199 radio0) {
        radio = radio0;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceConnected = true;
        radio.syncPlaybackState();
        radio.updatePlayerUi();
        
        if (radio.audioService != null) {
            if (radio.isPlayingCurrentList()) {
                // The paused state is shown only when the paused player is playing this activity's
                // playlist.
                if(radio.audioService.getPlaybackState() == PlaybackState.Paused) {
                    radio.progressTicker.startBlinking();
                }
            }
        }
        if (radio.playlist != null && radio.audioService != null) {
            final Playlist servicePlaylist = radio.audioService.getPlaylist();
            
            // Example: a service whose playlist is null or has zero items receives this activity's
            // playlist; a service holding a differing list keeps it and the activity follows.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refreshPlaylist();
                radio.audioService.setRepeatMode(radio.defaultRepeatMode());
            } else if (radio.playlist.differsFrom(servicePlaylist)) {
                radio.playlist = servicePlaylist;
                radio.audioService.refreshPlaylist();
                radio.audioService.setRepeatMode(radio.defaultRepeatMode());
                radio.defaultRepeatMode();
                final PlaylistAdapter listAdapter = (PlaylistAdapter)radio.getListAdapter();
                
                if (listAdapter != null) {
                    listAdapter.setPlaylist(servicePlaylist);
                }
            }
            radio.defaultRepeatMode();
            
            // On first launch the list is refreshed once the playlist is settled: it restores the
            // scroll position and may start the first track.
            if (radio.firstCreate) {
                // Runs only on the first creation and only when a playlist exists, after the
                // reconciliation above.
                radio.updateListAdapter(radio.getListView());
            }
        }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.serviceConnected = false;
    }
}
