/*
 * Binding callback for the player service. On connect it stores the service, refreshes the
 * now-playing view, restores the paused look when this screen's playlist is paused, and reconciles
 * this screen's playlist with the service's. When the screen is on its initial load it also syncs
 * the playlist and refreshes the list.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
  final Radio122187 radio;
  
  PlayerServiceConnection(final Radio122187 radio) {
    this.radio = radio;
  }
        
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // The cast requires the binder to be a ServiceBinder whose service is an AudioService.
    radio.audioService = (AudioService) ((ServiceBinder) service).getService();
    radio.serviceBound = true;
    
      
    radio.updateNowPlaying();
    
    // The paused state is shown only when this screen's playlist is the one playing and the service is
    // paused.
    if (radio.audioService != null && radio.isPlaylistPlaying() && radio.audioService.getState() == PlaybackState.Paused) {
      radio.restorePausedState();
    }
    
    if (radio.playlist != null && radio.audioService != null) {
      final Playlist savedPlaylist = radio.audioService.getPlaylist();
      // A service with no playlist, or an empty one, takes this screen's playlist, is refreshed
      // and gets the default repeat mode.
      if (savedPlaylist == null || savedPlaylist.size() == 0) { 
        radio.audioService.setPlaylist(radio.playlist);   
        radio.audioService.refresh();        
        radio.audioService.setRepeatMode(Radio122187.defaultRepeatMode());
      } else {
        // A matching playlist is replaced by the service's instance, so screen, adapter and
        // service share one object; a non-matching one leaves both playlists as they are.
        if (radio.playlist.matches(savedPlaylist)) {
          radio.playlist = savedPlaylist;
          radio.audioService.refresh();        
          radio.audioService.setRepeatMode(Radio122187.defaultRepeatMode());
          
          
          final PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(savedPlaylist);
          }
        }
      }
    
      
      // The sync and list refresh run only while initialLoad is set.
      if (radio.initialLoad) {
        radio.syncServicePlaylist(radio.playlist);
        radio.refreshList(radio.getListView());
      }
    }
  }

  public final void onServiceDisconnected(ComponentName name) {
    // Only the flag is cleared; audioService keeps its last reference.
    radio.serviceBound = false;
  }
}
