/*
 * Installs playlists reported by Radio122210_PlaylistManager into the activity and, in some cases,
 * into the audio service. For both the loaded and expanded results, the playlist comes from the
 * static getCurrentPlaylist rather than from the intent. It is adopted as radio.playlist with
 * repeat OFF and the activity's mode, synced, then bound to the list view. A failed load falls
 * back to expandPlaylist. Both the expanded result and an expansion error end by hiding the
 * refresh progress indicator.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results to the activity. It is registered in onStart and unregistered
 * in onStop.
 */
public class Radio122210$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Fixed at construction; every branch works on this activity's fields.
     */
    final Radio122210 radio;

    public Radio122210$PlaylistManagerReceiver(Radio122210 activity) {
        super();
        radio = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.brivitro.usahits.Radio122210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before radio.playlist is replaced, so the comparison uses the playlist the
            // activity held before the load.
            boolean playFromZero = ((radio.audioService != null) &&
                                    ((radio.audioService.getPlaylist() == null) ||
                                     (radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))));
            // playFromZero is true only when the service is bound and either holds no playlist or
            // holds the same playlist the activity had.
            RepeatMode repeatMode = RepeatMode.OFF;
            
            PlaylistMode playlistMode = radio.getPlaylistMode();
            Playlist p = Radio122210_PlaylistManager.getCurrentPlaylist();
            
            if (p != null) {
                // The manager's playlist is adopted with repeat forced OFF and the activity's
                // current mode, then synced into the service and shown.
                radio.playlist = p;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setMode(playlistMode);
                radio.syncPlaylist(radio.playlist);
            
                radio.bindListAdapter(radio.getListView());
                // A successful load is saved straight back through the manager.
                radio.savePlaylist();
            
                // Only then is the service switched to the new playlist object and told to
                // refresh. A service holding some other playlist keeps it, while the activity's
                // list still shows the new one. The null check inside playFromZero guarantees
                // audioService is bound here.
                if (playFromZero) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refreshPlaylist();
                }
                
                radio.updateNowPlaying();
            
                // The ticker is stopped only when the service is bound, this playlist is active
                // and playback is paused; in every other state it is left as it was.
                if ((radio.audioService != null) &&
                    (radio.isPlaylistActive()) &&
                    (radio.audioService.getState() == PlaybackState.Paused)) {
                    if (radio.progressTicker != null) {
                        radio.progressTicker.stop();
                    }
                }
            }
        } else if ("com.brivitro.usahits.Radio122210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no stored playlist is available, it is rebuilt from the resources instead.
            radio.expandPlaylist();
        } else if ("com.brivitro.usahits.Radio122210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // This is the same test as in the load branch, again taken before radio.playlist is
            // replaced.
            boolean playFromZero = ((radio.audioService != null) &&
                                    ((radio.audioService.getPlaylist() == null) ||
                                     (radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))));
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = radio.getPlaylistMode();
            Playlist p = Radio122210_PlaylistManager.getCurrentPlaylist();
            
            // Unlike a load, an expanded playlist is neither saved back nor followed by
            // updateNowPlaying or a ticker check.
            if (p != null) {
                radio.playlist = p;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setMode(playlistMode);
                radio.syncPlaylist(radio.playlist);
        
                radio.bindListAdapter(radio.getListView());
        
                if (playFromZero) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refreshPlaylist();
                }
            }
            
            // Progress is hidden even when the manager has no playlist to hand over.
            radio.hideRefreshProgress();
        } else if ("com.brivitro.usahits.Radio122210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.brivitro.usahits.Radio122210.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A missing STATUS extra is ignored, so the refresh progress stays visible in that
            // case.
            String status = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
            
            if (status != null) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // changes the UI.
                PlaylistStatus ps = PlaylistStatus.valueOf(status);
                
                switch (ps) {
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
