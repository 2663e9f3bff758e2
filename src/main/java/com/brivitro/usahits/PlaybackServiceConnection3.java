package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Radio122195 to the playback service and brings the two playlists in line on connect.
 * The order is: store the service, mark it bound, refresh the playback UI and start blinking if
 * paused. Then one playlist is chosen: an empty service gets the activity's playlist, and
 * otherwise the activity adopts the service's when canBeReplacedBy allows it. A pending initial
 * load then refreshes the list.
 */
final class PlaybackServiceConnection3 implements ServiceConnection {
    final Radio122195 radio;

    PlaybackServiceConnection3(final Radio122195 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // The binder must be a ServiceBinder or this cast throws.
        this.radio.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.radio.isServiceBound = true;
        this.radio.updatePlaybackUi();
        // A paused service is shown as paused on reconnect only while the activity is playing a playlist.
        if (this.radio.audioService != null && this.radio.isPlayingPlaylist() && this.radio.audioService.getState() == PlaybackState.Paused) {
            this.radio.startBlinking();
        }
        if (this.radio.playlist != null && this.radio.audioService != null) {
            final Playlist servicePlaylist = this.radio.audioService.getPlaylist();
            // A null or empty service playlist is replaced by the activity's, so playback
            // continues from what the screen shows.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refresh();
                this.radio.audioService.setRepeatMode(Radio122195.defaultRepeatMode());
            }
            else if (this.radio.playlist.canBeReplacedBy(servicePlaylist)) {
                this.radio.playlist = servicePlaylist;
                this.radio.audioService.refresh();
                this.radio.audioService.setRepeatMode(Radio122195.defaultRepeatMode());
                Radio122195.defaultRepeatMode();
                final PlaylistAdapter playlistAdapter3 = (PlaylistAdapter)this.radio.getListAdapter();
                if (playlistAdapter3 != null) {
                    playlistAdapter3.setPlaylist(servicePlaylist);
                }
            }
            Radio122195.defaultRepeatMode();
            // The list refresh needs the playlist that was just chosen, so it runs last.
            if (this.radio.needsInitialLoad) {
                this.radio.refreshList(this.radio.getListView());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.radio.isServiceBound = false;
    }
}
