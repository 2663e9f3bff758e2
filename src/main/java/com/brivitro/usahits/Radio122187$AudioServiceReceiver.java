/*
 * Passes the audio service's broadcasts on to the radio list activity, which updates its title,
 * play and pause buttons, time text, blink state, seek bar and list rows to match. The activity
 * creates this receiver in onStart, passes itself to the constructor, registers it, and
 * unregisters it in onStop. The receiver acts on a broadcast only while the service's playlist is
 * the activity's playlist. The action string picks the branch: state change, position tick,
 * now-playing text or error.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio122187$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor. Every branch reads and writes the activity's package-visible
     * fields and methods through it.
     */
    final Radio122187 activity;

    public Radio122187$AudioServiceReceiver(Radio122187 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // isPlaylistPlaying is true only when a service exists and holds the same playlist as the
        // activity. Broadcasts about another list, or broadcasts that arrive before the service is
        // known, change nothing on this screen.
        if (activity.isPlaylistPlaying()) {

            // The activity's filter also admits TRACK_CHANGED. That action matches none of the
            // branches below, so it has no effect here.
            if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
                intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant. It throws NullPointerException when the STATE extra is
                // missing.
                switch (PlaybackState.valueOf(stateName)) {
                    // Preparing is treated as playing: the title is pulled from the service, the
                    // pause button is shown, and the seek bar and time restart from zero.
                    case Preparing:

                        // Update the track title.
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

                    case Playing:
                        // The player is playing so update the track title and
                        // position.
                        activity.updateNowPlaying();
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        break;

                    // Only Paused starts the time blink. Preparing, Playing and Stopped all stop
                    // it, so only a paused track blinks.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startTimeBlink();
                        break;

                    case Stopped:
                        // resetProgress looks the seek bar up again if onStop cleared it, then
                        // zeroes it and the time text.
                        activity.resetProgress();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTimeBlink();

                        // Clear the currently playing track name.

                        if (activity.statusText != null
                                && !activity.statusText
                                .equals(activity.getString(R.string.no_track))) {
                            // Comparing against the no_track string keeps that message on screen.
                            // Any other title is blanked.
                            activity.setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Refresh the list to show the new state.

                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

                // Every STATE_CHANGED broadcast redraws the list, whatever the state, so the rows
                // can show the new playback state. The adapter is null until refreshList first
                // creates it.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
                // Only resetProgress looks up the seek bar, and onStop clears it, so it can be
                // null here. The time text is updated either way.
                if (activity.seekBar != null) {
                    // Update the seek bar and track position.

                    int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(position);
                    // TimeFormatter turns the raw SEEK_POSITION value into the display string. A
                    // missing extra reads as 0 and shows as the formatted zero.
                    activity.setTimeText(TimeFormatter.format(position));
                } else {
                    // Update the track position only.
                    int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);

                    activity.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");

                // A missing or empty text is replaced by the no_track string and shown as is. The
                // stopped-state test applies only to real text.
                if (nowPlayingText == null
                        || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else {
                    // While stopped, clear the text unless the "no track"
                    // message is already shown.
                    if (activity.audioService != null
                            && activity.audioService.getPlaybackState() == PlaybackState.Stopped
                            && activity.statusText != null
                            && !activity.statusText
                            .equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                activity.setTrackTitle(nowPlayingText);
            } else if ("com.brivitro.usahits.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");

                // A null ERROR_MESSAGE leaves the current title in place.
                if (errorMessage != null) {
                    // Update the now playing text.
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
