/*
 * Turns broadcasts from the audio service into updates of the radio activity's controls: the play
 * and pause buttons, the elapsed-time text and its blinking, the seek bar and the track title.
 * Every action is ignored unless the activity's playlist is the one the service is playing, so
 * broadcasts about another list leave this screen alone. State changes also make the list adapter
 * redraw its rows. Position changes update only the clock and seek bar, and text and error
 * broadcasts replace the title.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio122213$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Set once by the constructor; every handler reads and writes the activity's fields and
     * package methods through it.
     */
    final Radio122213 activity;

    public Radio122213$AudioServiceReceiver(Radio122213 radio122213) {
        activity = radio122213;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlaybackActive needs a service reference and a playlist equal to the service's, so
        // with no service nothing below runs.
        if (activity.isPlaybackActive()) {
            if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
                intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
                // The extra must name a PlaybackState constant; Enum.valueOf throws on a missing
                // or unknown name.
                PlaybackState playbackState = PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A new track is being prepared: show its text, switch to the pause button,
                    // and reset the clock and seek bar to zero.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        break;

                    // updatePlayPauseButtons(false) shows the play button; the blink started here
                    // is stopped again by the Preparing, Stopped and Playing cases.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startTimeBlink();
                        break;

                    // The title is blanked only when it is not already the no-track string, so a
                    // stopped player showing that message keeps it.
                    case Stopped:
                        activity.resetProgress();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTimeBlink();
                        if (activity.statusText != null
                                && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        activity.updateNowPlaying();
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        break;

                    default:
                        break;
                }
                // Redrawn after every state broadcast, whichever case ran, so the rows are rebuilt
                // from the playlist's current state.
                BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            } else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes through TimeFormatter for the clock; when the seek bar has not
                // been looked up only the clock changes, and a missing extra reads as 0.
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    String durationStr = TimeFormatter.format(position);
                    activity.setTimeText(durationStr);
                } else {
                    int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                    String durationStr = TimeFormatter.format(position);
                    activity.setTimeText(durationStr);
                }
            } else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
                // Empty or missing text falls back to the no-track string; non-empty text is
                // blanked while the service is stopped, unless the title already shows that
                // string, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else if (activity.audioService != null &&
                        PlaybackState.Stopped == activity.audioService.getState() &&
                        activity.statusText != null
                        && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                activity.setTrackTitle(nowPlayingText);
            } else if ("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.brivitro.usahits.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title unchanged.
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
