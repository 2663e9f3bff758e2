/*
 * Turns the audio service's broadcasts into updates on the Radio122216 activity it was built with.
 * State changes switch the play/pause buttons, the time display and the title; position changes
 * move the seek bar and time text; now-playing text and error broadcasts set the track title. A
 * broadcast is ignored unless the service is playing the activity's own playlist, so a service
 * running another list cannot overwrite this screen. The activity registers it in onStart without
 * a handler, so onReceive runs on the main thread and may read and write the activity's
 * package-visible fields and views directly.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio122216$AudioServiceReceiver extends BroadcastReceiver {

    final Radio122216 radio;

    public Radio122216$AudioServiceReceiver(Radio122216 radio) {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // This check runs first: while isServiceOnPlaylist is false, for example before the
        // service connects or while it plays another list, every action is dropped.
        if (radio.isServiceOnPlaylist()) {
            if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
                intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the extra to name a PlaybackState constant exactly; a missing
                // extra throws NullPointerException and an unknown name throws
                // IllegalArgumentException.
                PlaybackState playbackState = PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing: the title comes from the service when it is connected, the pause
                    // button shows, blinking stops, and the seek bar and time restart at zero
                    // before the track begins.
                    case Preparing:
                        if (radio.audioService != null) {
                            radio.setTrackTitle(radio.audioService.getNowPlayingText());
                        }
                        radio.updatePlayPauseButtons(true);
                        radio.showTimeSteady();
                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setTimeText("0:00");
                        break;

                    case Stopped:
                        radio.resetProgress();
                        radio.updatePlayPauseButtons(false);
                        radio.showTimeSteady();
                        // The title is blanked only when it is not already the no_track text, so
                        // that placeholder survives a stop.
                        if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                            radio.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing: updateNowPlaying refreshes the time and schedules the progress
                        // updater while the service plays.
                        radio.updateNowPlaying();
                        radio.updatePlayPauseButtons(true);
                        radio.showTimeSteady();
                        break;

                    case Paused:
                        // Paused: the time display blinks rather than being cleared.
                        radio.updatePlayPauseButtons(false);
                        radio.blinkTime();
                        break;

                    default:
                        break;
                }
                // The adapter redraws after every state broadcast, including states that fall
                // through to the default branch.
                BaseAdapter listAdapter = (BaseAdapter) radio.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from SEEK_POSITION, defaulting to 0; the seek bar moves only
                // once it has been looked up, while the time text is updated in both branches.
                if (radio.seekBar != null) {
                    int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                    radio.seekBar.setProgress(position);
                    radio.setTimeText(TimeFormatter.formatTime(position));
                } else {
                    int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                    radio.setTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track string; otherwise, if the connected
                // service is stopped and the title is not already no_track, the title is cleared,
                // matching the Stopped branch.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = radio.getString(R.string.no_track);
                } else if (radio.audioService != null && radio.audioService.getState() == PlaybackState.Stopped) {
                    if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                radio.setTrackTitle(trackTitle);
            } else if ("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brivitro.usahits.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
                // An error replaces the title only when the message extra is present.
                if (message != null) {
                    radio.setTrackTitle(message);
                }
            }
        }
    }
}
