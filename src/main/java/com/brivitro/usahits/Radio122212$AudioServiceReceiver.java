/*
 * Turns player-service broadcasts into updates of the Radio122212 screen by reading and writing
 * the activity's package-visible views, timer and service fields directly. Every action is ignored
 * unless the service is playing the activity's own playlist. STATE_CHANGED switches on the named
 * PlaybackState to set the title, time, seek bar, play/pause buttons and position timer, then
 * redraws the list. POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR each update one part of
 * the display.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio122212$AudioServiceReceiver extends BroadcastReceiver {

  final Radio122212 activity;

  public Radio122212$AudioServiceReceiver(Radio122212 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    // Broadcasts about another playlist must not disturb this screen, so isServiceOnPlaylist gates
    // all handling below.
    if (activity.isServiceOnPlaylist()) {

      if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
        intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);

        // Enum.valueOf throws if the extra is missing or names no PlaybackState constant.
        PlaybackState state = PlaybackState.valueOf(stateName);

        switch (state) {
          case Preparing:

            if (activity.audioService != null) {
              String title = activity.audioService.getNowPlayingText();

              activity.setTrackTitle(title);
            }

            activity.updatePlayPauseButtons(true);

            // The timer is stopped and the time text made visible together; Paused is the only
            // state here that restarts the timer.
            if (activity.positionTimer != null &&
                activity.timeView != null) {
              activity.positionTimer.stop();
              activity.timeView.setVisibility(View.VISIBLE);
            }

            if (activity.seekBar != null) {
              activity.seekBar.setProgress(0);
            }

            activity.setTimeText("0:00");

            break;

          case Stopped:
            // onStop clears seekBar, so it is looked up again before being reset.
            if (activity.seekBar == null) {
              activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
            }

            if (activity.seekBar != null) {
              activity.seekBar.setProgress(0);
            }

            activity.setTimeText("0:00");
            activity.updatePlayPauseButtons(false);

            if (activity.positionTimer != null &&
                activity.timeView != null) {
              activity.positionTimer.stop();
              activity.timeView.setVisibility(View.VISIBLE);
            }

            // Blanks the title unless it already shows the no-track text, so that placeholder
            // stays.
            if (activity.statusText != null &&
                !activity.statusText.equals(activity.getString(R.string.no_track))) {
              activity.setTrackTitle("");
            }

            break;

          case Playing:
            activity.updateNowPlayingUi();
            activity.updatePlayPauseButtons(true);

            if (activity.positionTimer != null &&
                activity.timeView != null) {
              activity.positionTimer.stop();
              activity.timeView.setVisibility(View.VISIBLE);
            }

            break;

          case Paused:
            activity.updatePlayPauseButtons(false);

            if (activity.positionTimer != null) {
              activity.positionTimer.start();
            }

            break;

          default:
            break;
        }

        // Rows are redrawn after every state change so the list can reflect the new state of the
        // current track.
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
        // The same position value drives both the seek bar progress and the formatted time text;
        // without a seek bar only the text changes.
        if (activity.seekBar != null) {
          int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);

          activity.seekBar.setProgress(position);

          activity.setTimeText(TimeFormatter.format(position));
        }
        else {
          int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);

          activity.setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String message = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");

        // Missing or empty text falls back to the no-track string; non-empty text is blanked
        // instead when the service is stopped and the title does not already show the no-track
        // string.
        if (message == null || message.length() == 0) {
          message = activity.getString(R.string.no_track);
        }
        else if (activity.audioService != null &&
                 activity.audioService.getState() == PlaybackState.Stopped &&
                 activity.statusText != null &&
                 !activity.statusText.equals(activity.getString(R.string.no_track))) {
          message = "";
        }

        activity.setTrackTitle(message);
      }
      else if ("com.brivitro.usahits.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");

        // A missing error message leaves the current title in place.
        if (errorMessage != null) {
          activity.setTrackTitle(errorMessage);
        }
      }
    }
  }
}
