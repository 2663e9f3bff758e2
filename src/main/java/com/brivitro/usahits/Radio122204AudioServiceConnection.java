package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Callback for binding to {@link AudioService}. Wires the activity to the
 * audio playback engine and syncs the playlist with the service.
 */
final class Radio122204AudioServiceConnection implements
        ServiceConnection {
    final Radio122204 activity;

    Radio122204AudioServiceConnection(Radio122204 activity) {
        this.activity = activity;
    }

    /**
     * Runs after the bind completes and aligns both playback and the playlist with the service.
     */
    public void onServiceConnected(ComponentName className, IBinder service) {
        Radio122204 radio = activity;
        radio.audioService = (AudioService) ((ServiceBinder) service)
                .getService();
        radio.isBound = true;
        radio.updateNowPlaying();
        if (activity.audioService != null) {
            // A paused service is shown as paused only when isPlayerActive() holds for this activity.
            if (activity.isPlayerActive()) {
                if (activity.audioService.getPlaybackState() == PlaybackState.Paused)
                    activity.restorePausedState();
            }
            if (activity.playlist != null) {
                if (activity.audioService != null) {
                    Playlist pendingList = activity.audioService.getPlaylist();
                    // A non-empty service playlist that differs replaces the activity's playlist
                    // and is handed to the adapter. An equal one changes nothing.
                    if (pendingList != null
                            && pendingList.size() != 0) {
                        if (activity.playlist.isDifferentFrom(pendingList)) {
                            activity.playlist = pendingList;
                            activity.audioService.refreshPlaylist();
                            activity.audioService
                                    .setRepeatMode(Radio122204
                                            .defaultRepeatMode());
                            PlaylistAdapter adapter = (PlaylistAdapter) radio
                                    .getListAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(pendingList);
                            }
                        }
                    } else {
                        // If the service playlist is null or empty, the activity's playlist is
                        // pushed to the service, refreshed and given the default repeat mode.
                        activity.audioService
                                .setPlaylist(activity.playlist);
                        activity.audioService.refreshPlaylist();
                        activity.audioService.setRepeatMode(Radio122204
                                .defaultRepeatMode());
                    }
                }
                // Playback UI and list scroll are restored only while needsRefresh is set.
                if (radio.needsRefresh) {
                    Radio122204.adoptPlaylist(activity, activity.playlist);
                    activity.refreshList(activity.getListView());
                }
            }
        }
    }

    public void onServiceDisconnected(ComponentName className) {
        activity.isBound = false;
    }
}
