/*
 * Applies the playlist manager service's broadcasts to the Radio122212 activity. The manager hands
 * the loaded or expanded playlist over through its static current-playlist slot, not through the
 * intent. LOADED and EXPANDED read it from that slot, fix repeat mode to OFF, keep the activity's
 * playlist mode, sync it into the player service and redraw the list. NOT_LOADED falls back to
 * expanding the playlist from resources. EXPANDED, or an ERROR_EXPANDING status, clears the
 * refresh progress indicator.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122212$PlaylistManagerReceiver extends BroadcastReceiver {

  final Radio122212 activity;

  public Radio122212$PlaylistManagerReceiver(Radio122212 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    String action = intent.getAction();

    if ("com.brivitro.usahits.Radio122212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // Computed before activity.playlist is replaced, so it compares the service against the old
      // playlist; a service with no playlist counts as the same.
      boolean sameList = activity.audioService != null &&
        (activity.audioService.getPlaylist() == null ||
        activity.audioService.getPlaylist().isSameAs(activity.playlist));

      RepeatMode eventRepeatMode = RepeatMode.OFF;
      PlaylistMode eventPlaylistMode = activity.getPlaylistMode();

      Playlist playlist = Radio122212_PlaylistManager.getCurrentPlaylist();

      if (playlist != null) {
        // The new playlist becomes the activity's playlist before the mode and sync calls, because
        // syncServicePlaylist compares against activity.playlist.
        activity.playlist = playlist;

        activity.playlist.setRepeatMode(eventRepeatMode);
        activity.playlist.setPlaylistMode(eventPlaylistMode);

        activity.syncServicePlaylist(activity.playlist);

        activity.refreshList(activity.getListView());

        // Loaded playlists are written back at once; the EXPANDED branch skips this because
        // expandPlaylist asks the manager to save after expanding.
        activity.savePlaylist();

        // syncServicePlaylist can return without touching the service, so a service that was on
        // the old list is moved to the new one here.
        if (sameList) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }

        activity.updateNowPlayingUi();

        // A service paused on this playlist gets its position timer restarted, matching the Paused
        // state handling in the audio receiver.
        if (activity.audioService != null &&
            activity.isServiceOnPlaylist() &&
            activity.audioService.getState() == PlaybackState.Paused) {
          if (activity.positionTimer != null) {
            activity.positionTimer.start();
          }
        }
      }
    }
    else if ("com.brivitro.usahits.Radio122212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      activity.expandPlaylist();
    }
    else if ("com.brivitro.usahits.Radio122212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      boolean sameList = activity.audioService != null &&
        (activity.audioService.getPlaylist() == null ||
        activity.audioService.getPlaylist().isSameAs(activity.playlist));

      RepeatMode eventRepeatMode = RepeatMode.OFF;
      PlaylistMode eventPlaylistMode = activity.getPlaylistMode();

      Playlist playlist = Radio122212_PlaylistManager.getCurrentPlaylist();

      if (playlist != null) {
        activity.playlist = playlist;

        activity.playlist.setRepeatMode(eventRepeatMode);
        activity.playlist.setPlaylistMode(eventPlaylistMode);

        activity.syncServicePlaylist(activity.playlist);

        activity.refreshList(activity.getListView());

        if (sameList) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }
      }

      // Runs even when no playlist came back, so the indicator is cleared whatever the result.
      activity.hideRefreshProgress();
    }
    else if ("com.brivitro.usahits.Radio122212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    }
    else if ("com.brivitro.usahits.Radio122212.PlaylistManager.broadcast.ERROR".equals(action)) {
      String statusString = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");

      if (statusString != null) {
        // valueOf throws on an unknown status name; only ERROR_EXPANDING has an effect.
        PlaylistStatus status = PlaylistStatus.valueOf(statusString);

        switch (status) {
          case ERROR_EXPANDING:
            activity.hideRefreshProgress();
            break;
          default:
            break;
        }
      }

    }
  }
}
