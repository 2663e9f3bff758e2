/*
 * Applies the playlist manager's results to the Radio122216 activity. A loaded or expanded
 * playlist is taken from the manager's static current playlist, given repeat OFF and the
 * activity's play mode, stored in the activity, synced into the audio service and shown in the
 * list. A not-loaded result starts an expansion through expandPlaylist. The refresh progress shown
 * by expandPlaylist is hidden on the expanded result and on an ERROR_EXPANDING error.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122216$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio122216 radio;

    public Radio122216$PlaylistManagerReceiver(Radio122216 radio) {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays true only when a service exists and its playlist is null or matches the
        // activity's; so whenever it is still true, audioService is non-null below.
        boolean playlistIsServicePlaylist = true;
        final String action = intent.getAction();

        if ("com.brivitro.usahits.Radio122216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Evaluated before radio.playlist is replaced, so the service is compared with the
            // previous playlist: a service on the old list, or with no list, is moved to the new
            // one.
            if (radio.audioService == null
                    || radio.audioService.getPlaylist() != null
                    && !radio.audioService.getPlaylist().matches(radio.playlist)) {
                playlistIsServicePlaylist = false;
            }

            RepeatMode rm = RepeatMode.OFF;
            PlaylistMode pm = this.radio.getPlayMode();
            // The playlist comes through the manager's static field, not the intent; a null result
            // leaves the activity's list untouched.
            Playlist pl = Radio122216_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
                this.radio.playlist = pl;
                this.radio.playlist.setRepeatMode(rm);
                this.radio.playlist.setPlaylistMode(pm);
                // radio.playlist is set before this call, so syncServicePlaylist compares the
                // service playlist with the new one.
                radio.syncServicePlaylist(radio.playlist);

                radio.refreshList(radio.getListView());
                // Only the loaded branch saves here; expandPlaylist already sends
                // SAVE_AFTER_EXPANDING with its request.
                radio.savePlaylist();

                // If audio service is active, get it to use the new playlist.
                if (playlistIsServicePlaylist) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refreshPlaylist();
                }

                // Re-reads time and button state from the service, then restarts the blinking if
                // the service is paused on this playlist.
                radio.updateNowPlaying();
                if (radio.audioService != null && radio.isServiceOnPlaylist()
                        && radio.audioService.getState() == PlaybackState.Paused) {
                    radio.blinkTime();
                }
            }
        } else if ("com.brivitro.usahits.Radio122216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // expandPlaylist sends the track resource ids to the manager and shows refresh
            // progress.
            radio.expandPlaylist();
        } else if ("com.brivitro.usahits.Radio122216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (radio.audioService == null
                    || radio.audioService.getPlaylist() != null
                    && !radio.audioService.getPlaylist().matches(radio.playlist)) {
                playlistIsServicePlaylist = false;
            }

            RepeatMode rm = RepeatMode.OFF;
            PlaylistMode pm = this.radio.getPlayMode();
            Playlist pl = Radio122216_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
                this.radio.playlist = pl;
                this.radio.playlist.setRepeatMode(rm);
                this.radio.playlist.setPlaylistMode(pm);
                radio.syncServicePlaylist(radio.playlist);

                radio.refreshList(radio.getListView());

                // If audio service is active, get it to use the new playlist.
                if (playlistIsServicePlaylist) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refreshPlaylist();
                }
            }
            // Progress is hidden even when no playlist came back, so the spinner does not outlast
            // an expansion result.
            radio.hideRefreshProgress();
        } else if (!"com.brivitro.usahits.Radio122216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.brivitro.usahits.Radio122216.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The condition above reduces to the ERROR action alone, since an action equal to
            // ERROR can never equal PLAYLIST_SAVED; saved results do nothing.
            String statusName = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // STATUS must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING has an effect, clearing the progress that expandPlaylist
                // started.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                case ERROR_EXPANDING:
                    radio.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
