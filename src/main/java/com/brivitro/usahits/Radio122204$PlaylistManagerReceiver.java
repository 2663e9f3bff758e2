/*
 * Applies replies from the playlist manager service to the activity. A loaded or expanded playlist
 * is taken from the manager's static current playlist, given the default repeat mode and the
 * current play mode, handed to the audio service and shown in the list. A loaded playlist is also
 * saved back. When no saved playlist could be loaded, an expansion is requested, and an expansion
 * error stops the refresh spinner.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122204$PlaylistManagerReceiver
    extends BroadcastReceiver
{
    final Radio122204 radio;

    public Radio122204$PlaylistManagerReceiver(Radio122204 radio)
    {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
        if ("com.brivitro.usahits.Radio122204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
           // Computed before radio.playlist is replaced, so it compares the service against the
           // old playlist. It is true when the service has no playlist yet or is playing the one
           // the screen showed.
           boolean playerWasActive = radio.audioService != null && (radio.audioService.getPlaylist() == null ||
                  radio.audioService.getPlaylist().isSameAs(radio.playlist));
            RepeatMode repeatMode = Radio122204.defaultRepeatMode();
        	PlaylistMode playMode = radio.getPlaybackMode();
            Playlist masterPlaylist = Radio122204_PlaylistManager.getCurrentPlaylist();
            if (masterPlaylist != null) {
                radio.playlist = masterPlaylist;
                radio.playlist.setRepeat(repeatMode);
				radio.playlist.setMode(playMode);
				// adoptPlaylist carries the service's current track and state over into the new
				// playlist before the list is redrawn.
				Radio122204.adoptPlaylist(radio, radio.playlist);
                radio.refreshList(radio.getListView());
                // A loaded playlist is written back straight away. After an expansion the manager
                // is asked to save by itself, through the SAVE_AFTER_EXPANDING extra sent by
                // expandPlaylist.
                radio.savePlaylist();
                if (playerWasActive) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.syncPlaylist();
                }
                Radio122204.isAutoAdvanceBlocked();
                Radio122204.isAutoAdvanceAllowed();
                radio.updateNowPlaying();
				// If the service was left paused on this playlist, the time restarts blinking,
				// just as a Paused broadcast would make it.
				if (radio.audioService != null &&
						radio.isPlayerActive()) {
					if (radio.audioService.getState() ==
						PlaybackState.Paused) 
					  Radio122204.startTimeBlink(radio);
				}
                Radio122204.isPlaylistUpdateBlocked();
			}
		} else if ("com.brivitro.usahits.Radio122204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing usable was stored, so the playlist is rebuilt from resources; the reply
            // comes back as PLAYLIST_EXPANDED.
            radio.expandPlaylist();
        } else if ("com.brivitro.usahits.Radio122204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
           boolean playerWasActive = radio.audioService != null && (radio.audioService.getPlaylist() == null ||
                  radio.audioService.getPlaylist().isSameAs(radio.playlist));
            RepeatMode repeatMode = Radio122204.defaultRepeatMode();
        	PlaylistMode playMode = radio.getPlaybackMode();
            Playlist masterPlaylist = Radio122204_PlaylistManager.getCurrentPlaylist();
            if (masterPlaylist != null) {
                radio.playlist = masterPlaylist;
                radio.playlist.setRepeat(repeatMode);
				radio.playlist.setMode(playMode);
				Radio122204.adoptPlaylist(radio, radio.playlist);
                radio.refreshList(radio.getListView());
                if (playerWasActive) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.syncPlaylist();
                }
                Radio122204.isPlaylistUpdateBlocked();
			}
			// The spinner is hidden even when the manager has no current playlist, so it cannot
			// stay on.
			radio.hideRefreshProgress();
		} else if ("com.brivitro.usahits.Radio122204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// nothing to do once the playlist is saved
		} else if ("com.brivitro.usahits.Radio122204.PlaylistManager.broadcast.ERROR".equals(action)) {
 			final String s = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
			 if (s != null) {
				// valueOf throws if STATUS holds a name that is not a PlaylistStatus constant.
				// Only ERROR_EXPANDING needs handling, because that is the case where a spinner is
				// showing.
				final PlaylistStatus status = PlaylistStatus.valueOf(s);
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
