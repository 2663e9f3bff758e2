package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Callback for binding to {@link AudioService}. Wires the activity to the
 * audio playback engine and syncs the playlist with the service.
 */
final class Radio122203AudioServiceConnection implements
        ServiceConnection {
    final Radio122203 activity;

    Radio122203AudioServiceConnection(Radio122203 activity) {
        this.activity = activity;
    }

    /**
     * Runs once the bind completes and reconciles both playback and the playlist with the service.
     */
    public void onServiceConnected(ComponentName className, IBinder service) {
        Radio122203 radio = activity;
        radio.audioService = (AudioService) ((ServiceBinder) service)
                .getService();
        radio.serviceConnected = true;
        radio.refreshPlaybackUi();
        if (activity.audioService != null) {
            // A paused service is shown as paused only if it is playing this activity's playlist.
            if (activity.isPlayingThisPlaylist()) {
                if (activity.audioService.getPlaybackState() == PlaybackState.Paused)
                    activity.restorePausedState();
            }
            if (activity.playlist != null) {
                if (activity.audioService != null) {
                    Playlist pendingList = activity.audioService.getPlaylist();
                    // A non-empty service playlist that differs wins: the activity adopts it and
                    // the adapter is pointed at it. An equal playlist changes nothing.
                    if (pendingList != null
                            && pendingList.size() != 0) {
                        if (activity.playlist.isDifferentFrom(pendingList)) {
                            activity.playlist = pendingList;
                            activity.audioService.refreshPlaylist();
                            activity.audioService
                                    .setRepeatMode(Radio122203
                                            .defaultRepeatMode());
                            PlaylistAdapter adapter = (PlaylistAdapter) radio
                                    .getListAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(pendingList);
                            }
                        }
                    } else {
                        // When the service has no playlist or an empty one, the activity's
                        // playlist is pushed to it, then refreshed and given the default repeat
                        // mode.
                        activity.audioService
                                .setPlaylist(activity.playlist);
                        activity.audioService.refreshPlaylist();
                        activity.audioService.setRepeatMode(Radio122203
                                .defaultRepeatMode());
                    }
                }
                // Playback UI and list scroll are restored only while initialLoad is set.
                if (radio.initialLoad) {
                    activity.updateServicePlaylist(activity.playlist);
                    activity.updateListView(activity.getListView());
                }
            }
        }
    }

    public void onServiceDisconnected(ComponentName className) {
        activity.serviceConnected = false;
    }
}
