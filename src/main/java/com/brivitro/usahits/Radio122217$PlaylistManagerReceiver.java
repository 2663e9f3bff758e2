/*
 * Applies the playlist manager's results to the owning activity. A loaded or expanded playlist is
 * taken from the manager's static slot and given repeat OFF and the activity's current playback
 * order. It is then synced with the audio service and shown in the list. A loaded playlist is also
 * saved back. A failed load starts an expansion. An expansion result, or an ERROR_EXPANDING error,
 * hides the refresh spinner.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122217$PlaylistManagerReceiver extends BroadcastReceiver {

   final Radio122217 activity;

   public Radio122217$PlaylistManagerReceiver(Radio122217 activity) {
      this.activity = activity;
   }

   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.brivitro.usahits.Radio122217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         // Worked out before the activity's playlist is replaced. The service is pointed at the
         // new list only if it had no playlist or held one matching the old list, so playback of
         // another playlist is left alone.
         boolean updateService = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist));
         
         // Repeat is always reset to OFF on load, while the order is carried over from
         // getPlaybackOrder.
         RepeatMode repeatMode = RepeatMode.OFF;
         PlaylistMode playlistMode = this.activity.getPlaybackOrder();
         Playlist loadedPlaylist = Radio122217_PlaylistManager.getPlaylist();
         // A null result leaves the activity's playlist, the list and the service as they were.
         if(loadedPlaylist != null) {
            this.activity.playlist = loadedPlaylist;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setPlaylistMode(playlistMode);
            this.activity.syncPlaylistWithService(this.activity.playlist);

            this.activity.updateListView(this.activity.getListView());
            this.activity.savePlaylist();
            if(updateService) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.syncPlaylist();
            }

            this.activity.refreshPlaybackState();
            // refreshPlaybackState does not start the ticker, so it is restarted here when the
            // loaded list is the one the service has paused.
            if(this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlaybackState.Paused) {
               this.activity.startTicker();
            }
         }
      } else if("com.brivitro.usahits.Radio122217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         this.activity.expandPlaylist();
      } else if("com.brivitro.usahits.Radio122217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         // Same service check as for a load, again taken before the playlist is swapped.
         boolean updateService = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist));
         
         RepeatMode repeatMode = RepeatMode.OFF;
         PlaylistMode playlistMode = this.activity.getPlaybackOrder();
         Playlist expandedPlaylist = Radio122217_PlaylistManager.getPlaylist();
         if(expandedPlaylist != null) {
            this.activity.playlist = expandedPlaylist;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setPlaylistMode(playlistMode);
            this.activity.syncPlaylistWithService(this.activity.playlist);

            this.activity.updateListView(this.activity.getListView());
            if(updateService) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.syncPlaylist();
            }
         }

         // The spinner is hidden even when the expansion produced no playlist.
         this.activity.hideRefreshProgress();
      } else if(!"com.brivitro.usahits.Radio122217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         if("com.brivitro.usahits.Radio122217.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
            if(statusText != null) {
               // valueOf throws on a status name that is not a PlaylistStatus constant; only
               // ERROR_EXPANDING has any effect.
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch(status) {
               case ERROR_EXPANDING:
                  this.activity.hideRefreshProgress();
                  break;
               default:
                  break;
               }
            }
         }
      }

   }
}
