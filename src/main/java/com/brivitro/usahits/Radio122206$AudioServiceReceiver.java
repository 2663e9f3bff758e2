/*
 * Turns the audio service's broadcasts into updates of the radio list activity's controls. Each
 * broadcast is ignored unless the activity's playlist is the one the service is playing. State
 * changes drive the play and pause buttons, the seek bar, the time text, the track title and the
 * progress driver. Position, now-playing text and error broadcasts update only the time and title.
 * The receiver writes straight into the activity's package-visible fields and methods, so it must
 * run on the activity's thread while those views exist.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio122206$AudioServiceReceiver extends BroadcastReceiver {

    final Radio122206 activity;

    public Radio122206$AudioServiceReceiver(Radio122206 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        // A service playing some other playlist must not repaint this screen, so every action is
        // gated on this check.
        if (activity.isPlayingPlaylist()) {

            if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown name, so the service must send one
                // of the PlaybackState constant names.
                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state) {

                case Playing:
                    activity.updateNowPlaying();
                    activity.updatePlayButtons(true);

                    // The driver is stopped and the time view is then set visible, whatever state
                    // the driver left it in, so the time stays shown while playing.
                    if (activity.progressDriver != null) {
                        if (activity.timeView != null) {
                            activity.progressDriver.stop();
                            activity.timeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case Paused:

                    activity.updatePlayButtons(false);

                    if (activity.progressDriver != null) {
                        // Paused is the only state that starts the progress driver; the other
                        // handled states stop it.
                        activity.progressDriver.start();
                    }

                    break;

                case Stopped:
                    // onStop clears seekBar, so it is looked up again here before being reset to
                    // zero.
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    }

                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }

                    activity.setTimeText("0:00");

                    activity.updatePlayButtons(false);

                    if (activity.progressDriver != null) {

                        if (activity.timeView != null) {
                            activity.progressDriver.stop();
                            activity.timeView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The title is blanked unless it already shows the no-track text, so that
                    // message survives a stop.
                    if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }

                    break;

                case Preparing:
                {
                    if (activity.audioService != null) {
                        // While preparing, the title comes from the service's now-playing text
                        // rather than from the broadcast.
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }

                    activity.updatePlayButtons(true);

                    if (activity.progressDriver != null) {

                        if (activity.timeView != null) {
                            activity.progressDriver.stop();
                            activity.timeView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }

                    activity.setTimeText("0:00");
                }
                break;

                default:
                    break;
                }
                // The list is redrawn after every state broadcast, including unhandled states, so
                // rows can reflect the new state.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {

                if (activity.seekBar != null) {
                    // The seek bar and the time text get the same value; with no seek bar only the
                    // text is updated. A missing extra counts as 0, shown as the formatted zero
                    // time.
                    int progress = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(progress);
                    activity.setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                    activity.setTimeText(TimeFormatter.format(progress));
                }

            } else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String status = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track string.
                if (status == null || (status.length() == 0)) {
                    status = activity.getString(R.string.no_track);
                } else {
                    // A stopped service keeps the title blank, as the Stopped branch leaves it,
                    // unless the title already shows the no-track text.
                    if ((activity.audioService != null) && (activity.audioService.getState() == PlaybackState.Stopped) && (activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        status = "";
                    }
                }
                activity.setTrackTitle(status);

            } else if ("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.brivitro.usahits.broadcast.ERROR".equals(action)) {

                String error = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title unchanged.
                if (error != null) {
                    activity.setTrackTitle(error);
                }
            }
        }
    }
}
