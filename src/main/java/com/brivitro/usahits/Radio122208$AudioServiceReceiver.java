/*
 * Turns AudioService broadcasts into updates on the Radio122208 screen. It writes that activity's
 * package-visible fields and calls its helpers directly, and keeps no state of its own beyond the
 * activity reference. For each broadcast it first checks that the service holds the screen's
 * playlist, then dispatches on the action string. State changes set the buttons, seek bar, time
 * text and blinking, then redraw the list rows; position changes move the seek bar and the time;
 * now-playing text and error messages replace the title. It is registered in onStart with no
 * handler, so it runs on the main thread, which lets it touch views.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the activity from AudioService broadcasts. Every broadcast is ignored unless the service
 * is playing this activity's playlist.
 */
public class Radio122208$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Set once by the constructor. The receiver reads and writes the activity's own fields through
     * it, such as seekBar and statusText, instead of keeping copies.
     */
    final Radio122208 activity;


    public Radio122208$AudioServiceReceiver(Radio122208 activityIn)
    {
        activity = activityIn;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Evaluated before the action is examined, so even POSITION_CHANGED and ERROR are dropped
        // while another list is playing. It is also false while no service is bound or no playlist
        // exists yet.
        boolean isPlayingPlaylist = activity.isPlayingPlaylist();

        if (isPlayingPlaylist)
        {
            if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action))
            {
                // The extra must hold the exact name of a PlaybackState constant with matching
                // case, for example "Paused".
                String stateName = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
                int playerType = intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a null or unknown state name.
                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // refreshPlaybackDisplay also rewrites the time and, while the service plays,
                    // posts the one-second timeUpdater, so the position keeps moving after this
                    // broadcast.
                    case Playing:
                        activity.refreshPlaybackDisplay();

                        activity.updatePlayPauseButtons(true);

                        // The blink is stopped and the time view forced visible together, so
                        // resuming from a pause never leaves the time in a hidden phase. Both
                        // fields are checked because the view is found lazily.
                        if (activity.progressTicker != null && activity.timeCurrentView != null)
                        {
                            activity.progressTicker.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // A track that is loading already shows pause, and progress restarts at the
                    // beginning: seek bar 0 and time 0:00. The title comes from the service, not
                    // from an extra of this broadcast.
                    case Preparing:
                        if (activity.audioService != null)
                        {
                            String name;

                            name = activity.audioService.getNowPlayingText();

                            activity.setTrackTitle(name);
                        }

                        activity.updatePlayPauseButtons(true);

                        if (activity.progressTicker != null && activity.timeCurrentView != null)
                        {
                            activity.progressTicker.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        break;

                    // Only the buttons and the blinking change; the seek bar and time text keep
                    // the position where playback paused.
                    case Paused:
                        activity.updatePlayPauseButtons(false);

                        if (activity.progressTicker != null)
                        {
                            // While paused, the time view blinks. The other states stop the
                            // blinking and leave the time visible.
                            activity.progressTicker.startBlinking();
                        }
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so this case looks it up again; the other cases
                        // skip the bar while it is null.
                        if (activity.seekBar == null)
                        {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");

                        activity.updatePlayPauseButtons(false);

                        if (activity.progressTicker != null && activity.timeCurrentView != null)
                        {
                            activity.progressTicker.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title when playback stops, unless it already shows the
                        // no_track text.
                        if (activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track)))
                        {

                            activity.setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn so they reflect the new state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action))
            {

                // A broadcast without the SEEK_POSITION extra reads as 0. Unlike the Stopped case,
                // the seek bar is not looked up here, so after onStop has nulled it only the time
                // text moves until another lookup fills it.
                if (activity.seekBar != null)
                {
                    int seekPosition =
                        intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(seekPosition);
                    activity.setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition =
                        intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);

                    activity.setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String statusText = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. When the service is stopped and the title is not
                // no_track, the title is blanked instead.
                if (statusText == null || statusText.length() == 0)
                {
                    statusText = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null &&
                    activity.audioService.getState() == PlaybackState.Stopped && 
                    activity.statusText != null &&
                    !activity.statusText.equals(activity.getString(R.string.no_track)))
                {
                    statusText = "";
                }

                // setTrackTitle also stores the text in statusText, which the Stopped case and the
                // next broadcast of this kind compare against no_track.
                activity.setTrackTitle(statusText);
            }
            else if ("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.brivitro.usahits.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title alone; any non-null message replaces it, even
                // an empty one.
                String message = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    activity.setTrackTitle(message);
                }

            }

        }

    }

}
