/*
 * Applies the results that the playlist manager service broadcasts back to the list activity. A
 * loaded or expanded playlist is taken from the manager's static current-playlist slot, given
 * repeat mode OFF and the activity's present playlist mode, synced into the audio service and
 * shown in the list. A failed load triggers an expansion instead. The activity registers this
 * receiver in onStart and unregisters it in onStop.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122197$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio122197 radio;

    public Radio122197$PlaylistManagerReceiver(Radio122197 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.brivitro.usahits.Radio122197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is decided before the activity's playlist is replaced: the service follows the
            // new playlist only if it holds none or holds the one being replaced.
            boolean updateService = this.radio.audioService != null && (this.radio.audioService.getPlaylist() == null || this.radio.audioService.getPlaylist().isSamePlaylist(this.radio.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            // getPlaylistMode runs while the old playlist is still set, so the mode carries over
            // from it, or else from the service, or else SEQUENTIAL.
            PlaylistMode playlistMode = this.radio.getPlaylistMode();
            Playlist loadedPlaylist = Radio122197_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
                this.radio.playlist = loadedPlaylist;
                this.radio.playlist.setRepeatMode(repeatMode);
                this.radio.playlist.setPlaylistMode(playlistMode);
                this.radio.syncServicePlaylist(this.radio.playlist);
                this.radio.refreshList(this.radio.getListView());
                // Only the loaded branch writes the playlist back; the expansion request already
                // asks the manager to save after expanding.
                this.radio.savePlaylist();
                if(updateService) {
                    this.radio.audioService.setPlaylist(this.radio.playlist);
                    this.radio.audioService.refresh();
                }

                this.radio.updateNowPlaying();
                // A paused service gets the blinking time display back once the list has been
                // rebuilt.
                if(this.radio.audioService != null && this.radio.isPlaylistPlaying() && this.radio.audioService.getState() == PlaybackState.Paused && this.radio.controller != null) {
                    this.radio.controller.startBlinking();
                }
            }
        } else if("com.brivitro.usahits.Radio122197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No stored playlist could be loaded, so an expansion from the resource arrays is
            // requested instead, with the refresh spinner shown.
            this.radio.expandPlaylist();
        } else if("com.brivitro.usahits.Radio122197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean updateService = this.radio.audioService != null && (this.radio.audioService.getPlaylist() == null || this.radio.audioService.getPlaylist().isSamePlaylist(this.radio.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = this.radio.getPlaylistMode();
            Playlist newPlaylist = Radio122197_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
                this.radio.playlist = newPlaylist;
                this.radio.playlist.setRepeatMode(repeatMode);
                this.radio.playlist.setPlaylistMode(playlistMode);
                this.radio.syncServicePlaylist(this.radio.playlist);
                this.radio.refreshList(this.radio.getListView());
                if(updateService) {
                    this.radio.audioService.setPlaylist(this.radio.playlist);
                    this.radio.audioService.refresh();
                }
            }

            // The spinner is hidden even when the manager has no playlist to hand back.
            this.radio.hideRefreshProgress();
        } else if(!"com.brivitro.usahits.Radio122197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            if("com.brivitro.usahits.Radio122197.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws on a status that names no PlaylistStatus constant; only
                    // ERROR_EXPANDING needs the spinner removed.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            this.radio.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }
}
