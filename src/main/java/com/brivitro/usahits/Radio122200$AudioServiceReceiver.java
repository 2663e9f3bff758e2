/*
 * Turns the audio service's broadcasts into updates of the Radio122200 screen by writing straight
 * into the activity's package-visible fields, such as seekBar, timeView, progressIndicator and
 * statusText, and by calling its methods. onReceive first checks isPlayingThisPlaylist, so a
 * broadcast is dropped unless the service holds a playlist with the same id as the activity's.
 * State changes set the play/pause buttons, the blink ticker, the seek bar and the time text, then
 * redraw the list. Position, now-playing text and error broadcasts only change the time text or
 * the track title. The activity registers this receiver in onStart and unregisters it in onStop.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Broadcast receiver for audio service intents.
 */
public class Radio122200$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The activity that every handled broadcast reads and updates; fixed at construction.
     */
    final Radio122200 activity;

    /**
     * Create a new instance for notifying the specified activity about receiver
     * events.
     *
     * @param activity the activity to notify
     */
    public Radio122200$AudioServiceReceiver(Radio122200 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The gate covers every action: no bound service, no activity playlist, or a service
        // playlist with another id means the broadcast is ignored.
        if (activity.isPlayingThisPlaylist()) {
            if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
                intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold the exact name of a PlaybackState
                // constant; a missing extra throws NullPointerException and an unknown name throws
                // IllegalArgumentException.
                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state) {
                    // Paused keeps the seek bar and time where they are; it only brings back the
                    // play button and stops the blink ticker.
                    case Paused:
                        activity.updatePlayButtons(false);
                        if (activity.progressIndicator != null) {
                            activity.progressIndicator.stop();
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop drops the cached
                        // reference; a layout without R.id.seekbar leaves it null and the reset is
                        // skipped.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        activity.updatePlayButtons(false);
                        if ((activity.progressIndicator != null) && (activity.timeView != null)) {
                            activity.progressIndicator.stop();
                            activity.timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it isn't already the no_track text, so
                        // that placeholder survives a stop.
                        if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
                            activity.setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Preparing shows the new track's title before any audio arrives; passing
                        // true shows pause, since the gate above already proved the service holds
                        // this playlist.
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getTrackTitle());
                        }
                        activity.updatePlayButtons(true);
                        if ((activity.timeView != null) && (activity.progressIndicator != null)) {
                            activity.progressIndicator.start();
                            activity.timeView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing relies on updatePlaybackUi to set the title and time and to
                        // schedule timeUpdater, then starts the ticker as Preparing does.
                        activity.updatePlaybackUi();
                        activity.updatePlayButtons(true);
                        if ((activity.progressIndicator != null) && (activity.timeView != null)) {
                            activity.progressIndicator.start();
                            activity.timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // Every state broadcast redraws the rows so they can show the new state; the cast
                // needs the list adapter to extend BaseAdapter.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent. The seek bar moves only if it was
                // already found, while the time text is formatted by TimeFormatter in both
                // branches.
                if (activity.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(seekPosition);
                    activity.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);

                    activity.setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text that arrives
                // while the service is Stopped becomes an empty title unless statusText is null or
                // already no_track; in that case the broadcast text is shown.
                if ((text == null) || (text.length() == 0)) {
                    text = activity.getString(R.string.no_track);
                } else if ((activity.audioService != null) && (activity.audioService.getState() == PlaybackState.Stopped)) {
                    if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
                        text = "";
                    }
                }

                activity.setTrackTitle(text);
            } else if ("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brivitro.usahits.broadcast.ERROR".equals(action)) {
                // A missing ERROR_MESSAGE extra leaves the current title as it is.
                String errorMessage = intent
                        .getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
