/*
 * Turns audio service broadcasts into changes on the radio list activity's widgets and fields,
 * which it reaches directly through the activity reference given at construction. Nothing is done
 * unless the service holds the activity's own playlist. When it does, the broadcast action selects
 * the handler, and state changes also redraw the list so its rows pick up the new state.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * This class handles broadcasts from the audio service and updates the
 * controls and the list while this playlist is being played.
 */
public class Radio122193$AudioServiceReceiver extends BroadcastReceiver {

    final Radio122193 activity;

    public Radio122193$AudioServiceReceiver(Radio122193 a) {
        super();
        activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // isPlayingPlaylist compares the service's playlist with the activity's, so broadcasts
        // about any other playlist leave the screen untouched.
        if (activity.isPlayingPlaylist()) {
            if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
                intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the state extra is missing or names no PlaybackState
                // constant, so the service has to send one of the constant names.
                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped: {
                        // The seek bar is dropped in onStop, so it is looked up again here before
                        // being reset to the start.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        activity.updatePlayPauseButtons(false);
                        // The ticker is stopped and the elapsed-time view made visible only when
                        // both exist; with no time view the ticker is left running as it was.
                        if (activity.progressTicker != null) {
                            if (activity.timeCurrentView != null) {
                                activity.progressTicker.stop();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked only when some text other than the no-track string
                        // is showing, so a no-track message stays after stopping.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Re-reads the title, position and buttons from the service; while it
                        // plays, this also schedules the progress updater.
                        activity.updatePlaybackUi();
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressTicker != null) {
                            if (activity.timeCurrentView != null) {
                                activity.progressTicker.stop();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Paused: {
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressTicker != null) {
                            // Paused starts the ticker; Playing, Preparing and Stopped stop it
                            // again when the time view exists.
                            activity.progressTicker.start();
                        }
                        break;
                    }
                    case Preparing: {
                        // A track is being prepared, so its now-playing text replaces the title,
                        // and the time display is reset to 0:00 below.
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressTicker != null) {
                            if (activity.timeCurrentView != null) {
                                activity.progressTicker.stop();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }

                // Redrawing the rows lets them pick up the state change against the current track.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // Both branches format the same seek position for the time text; the bar moves
                    // only while it is still held, and it is not looked up here.
                    int seekPosition = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                    activity.setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. Otherwise, when the service
                // reports Stopped and a real title is showing, the title is blanked instead of
                // showing the stale text.
                if (s == null || s.length() == 0) {
                    s = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped) {
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        s = "";
                    }
                }

                activity.setTrackTitle(s);
            }
            else if ("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no update here.
            }
            else if ("com.brivitro.usahits.broadcast.ERROR".equals(action)) {
                // An error without a message leaves the title unchanged.
                String message = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
