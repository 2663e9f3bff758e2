/*
 * Binds Radio122201 to the audio service. On connect it stores the service, sets bound, updates
 * the now-playing display and restores the paused state if the service is paused on this
 * activity's playlist. It then reconciles playlists: an empty service playlist receives the
 * activity's, while a different non-empty one replaces the activity's and the adapter's. Either
 * change starts playback with the current repeat mode. On disconnect only bound is cleared.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Connection to the audio service for Radio122201.
final class Radio122201AudioServiceConnection implements ServiceConnection {

    final Radio122201 radio;

    Radio122201AudioServiceConnection(Radio122201 radio) {
        this.radio = radio;
    }

    // bound to audio service: sync its playlist with the activity's
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to ServiceBinder; a different binder type throws ClassCastException.
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.bound = true;
        radio.updateNowPlaying();
        // A service that is paused while already on this activity's playlist is shown as paused.
        if (radio.audioService != null && radio.isPlayingPlaylist()) {
            // The paused check runs only when the service is already on this activity's playlist,
            // so a pause on another playlist is not shown here.
            PlaybackState srvState = radio.audioService.getPlaybackState();
            if (srvState == PlaybackState.Paused) {
                radio.restorePausedState();
            }
        }
        if (radio.playlist != null && radio.audioService != null) {
            Playlist asPlaylist = radio.audioService.getPlaylist();
            // Null or empty on the service side: the activity's playlist is pushed. Different: the
            // service's list is adopted, so the UI follows actual playback. Equal: nothing is
            // restarted.
            if (asPlaylist == null || asPlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.play();
                radio.audioService.setRepeatMode(Radio122201.currentRepeatMode());
            } else if (radio.playlist.isDifferent(asPlaylist)) {
                radio.playlist = asPlaylist;
                radio.audioService.play();
                radio.audioService.setRepeatMode(Radio122201.currentRepeatMode());
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(asPlaylist);
                }
            }
            // needsSync is checked after reconciling, so syncServicePlaylist gets the playlist as
            // it now stands, and the list view is refreshed afterwards.
            if (radio.needsSync) {
                radio.syncServicePlaylist(radio.playlist);
                radio.refreshList(radio.getListView());
            }
        }
    }

    // disconnected from audio service
    @Override
    public void onServiceDisconnected(ComponentName className) {
        // audioService is left as is; only bound records that the binding dropped.
        radio.bound = false;
    }
}
