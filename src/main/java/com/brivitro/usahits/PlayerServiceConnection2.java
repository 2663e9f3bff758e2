/*
 * Handles binding to the playback service for Radio122206. It stores the service, marks the
 * activity connected and refreshes now-playing, restoring the paused UI when the service holds a
 * paused playlist. It then reconciles the activity's playlist with the service's: a matching
 * service playlist replaces the local one, an empty or absent one is replaced by it, and a
 * mismatching one leaves both alone.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2
  implements ServiceConnection {

  final Radio122206 activity;

  @Override
  public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
    activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
    activity.connected = true;
    activity.updateNowPlaying();
    // The state check only runs when a service is present and the activity reports that it is
    // playing a playlist.
    if(activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
      activity.restorePausedState();
    }
    if(activity.playlist != null && activity.audioService != null) {
      Playlist playlist = activity.audioService.getPlaylist();
      // The service's copy is adopted only when it matches the activity's. The adapter then shows
      // that same object, and the service is refreshed with the default repeat mode.
      if(playlist != null && playlist.size() != 0) {
        if(activity.playlist.matches(playlist)) {
          activity.playlist = playlist;
          activity.audioService.refresh();
          activity.audioService.setRepeatMode(Radio122206.defaultRepeatMode());
          PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
          if(adapter != null) {
            adapter.setPlaylist(playlist);
          }
        }
      } else {
        // When the service has no playlist or an empty one, it takes the activity's playlist,
        // refreshes and gets the default repeat mode.
        activity.audioService.setPlaylist(activity.playlist);
        activity.audioService.refresh();
        activity.audioService.setRepeatMode(Radio122206.defaultRepeatMode());
      }
      // Runs in every branch that has both a playlist and a service, whether or not the playlists
      // matched.
      if(activity.firstStart)
      {
        activity.syncServicePlaylist(activity.playlist);
        activity.refreshList(activity.getListView());
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName componentname) {
    // Only the flag is cleared, and audioService keeps its reference.
    activity.connected = false;
  }

  PlayerServiceConnection2(Radio122206 Radio122206) {
    activity = Radio122206;
  }
}
