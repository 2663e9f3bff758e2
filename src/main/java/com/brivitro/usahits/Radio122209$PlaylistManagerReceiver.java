/*
 * Reacts to results from Radio122209_PlaylistManager. A loaded or expanded playlist is taken from
 * the manager's static current playlist and installed in the activity. A failed load falls back to
 * expanding, and an expansion error stops the refresh spinner. Installing forces repeat mode OFF,
 * keeps the activity's playlist mode, attaches the playlist to the service and rebuilds the list
 * adapter. When the service had no playlist, or the same one, the service is moved to the new
 * object. PLAYLIST_SAVED is received but does nothing.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122209$PlaylistManagerReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        String s = intent.getAction();
        if ("com.brivitro.usahits.Radio122209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
            // Computed before radio.playlist is replaced. It is true when the service is bound and
            // either has no playlist or plays the one the activity showed; only then is the
            // service switched to the new object below.
            boolean flag = radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSameAs(radio.playlist));
            RepeatMode repeatmode = Radio122209.defaultRepeatMode();
            // Read before the replacement, so the mode of the old playlist (or of the service, or
            // SEQUENTIAL) carries over to the new one.
            PlaylistMode playlistmode = radio.getPlaylistMode();
            Playlist playlist = Radio122209_PlaylistManager.getCurrentPlaylist();
            // When the manager holds no playlist, the load path leaves the screen as it was.
            if (playlist != null) {
                radio.playlist = playlist;
                radio.playlist.setRepeatMode(repeatmode);
                radio.playlist.setPlaylistMode(playlistmode);
                Radio122209.attachPlaylist(radio, radio.playlist);
                Radio122209.refreshList(radio, radio.getListView());
                // Only the load path writes the playlist back. The expand path relies on the
                // SAVE_AFTER_EXPANDING extra set in expandPlaylist.
                radio.requestPlaylistSave();
                if (flag) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.syncState();
                }
                Radio122209.usesVideo();
                Radio122209.usesProgressTime();
                radio.updateNowPlaying();
                // A paused service gets the blinking time view back after the controls are
                // refreshed.
                if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
                    Radio122209.startBlinking(radio);
                }
                Radio122209.usesAudioCache();
            }
        } else
            if ("com.brivitro.usahits.Radio122209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            {
                // No saved playlist was loaded, so the activity asks the manager to expand one
                // from the resource arrays instead.
                radio.expandPlaylist();
            } else
                if ("com.brivitro.usahits.Radio122209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
                {
                    boolean flag = radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSameAs(radio.playlist));
                    RepeatMode repeatmode = Radio122209.defaultRepeatMode();
                    PlaylistMode playlistmode = radio.getPlaylistMode();
                    Playlist playlist = Radio122209_PlaylistManager.getCurrentPlaylist();
                    if (playlist != null) {
                        radio.playlist = playlist;
                        radio.playlist.setRepeatMode(repeatmode);
                        radio.playlist.setPlaylistMode(playlistmode);
                        Radio122209.attachPlaylist(radio, radio.playlist);
                        Radio122209.refreshList(radio, radio.getListView());
                        if (flag) {
                            radio.audioService.setPlaylist(radio.playlist);
                            radio.audioService.syncState();
                        }
                        Radio122209.usesAudioCache();
                    }
                    // Runs whether or not a playlist came back, so the spinner started by
                    // expandPlaylist stops on every PLAYLIST_EXPANDED.
                    radio.hideRefreshProgress();
                } else
                    if (!"com.brivitro.usahits.Radio122209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s))
                    {
                        if ("com.brivitro.usahits.Radio122209.PlaylistManager.broadcast.ERROR".equals(s)) {
                            String statusstr = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
                            if (statusstr != null) {
                                // valueOf throws when the STATUS extra is not a PlaylistStatus
                                // name; of all statuses, only ERROR_EXPANDING acts, by hiding the
                                // spinner.
                                PlaylistStatus status = PlaylistStatus.valueOf(statusstr);
                                switch (status)
                                {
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

    final Radio122209 radio;

    public Radio122209$PlaylistManagerReceiver(Radio122209 radioactivity) {
    	super();
    	radio = radioactivity;
    }
}
