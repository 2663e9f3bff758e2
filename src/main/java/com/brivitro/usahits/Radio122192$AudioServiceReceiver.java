/*
 * Turns the audio service's broadcasts into updates on the activity's Now Playing controls and
 * list. Nothing happens unless the service is on the activity's own playlist. After that, the
 * action picks the work. State changes drive the buttons, ticker, seek bar and time, then redraw
 * the list. Position changes move the seek bar and time. Text changes and errors set the title.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** Receives audio service broadcasts */
public class Radio122192$AudioServiceReceiver extends BroadcastReceiver {
	final Radio122192 activity;

	public Radio122192$AudioServiceReceiver(final Radio122192 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// The playlist check comes first, so broadcasts about another playlist never touch this
		// screen.
		if (activity.isPlayingThisPlaylist()) {
			if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
				int playerType = intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant, and NullPointerException for a missing extra.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getTrackTitle());
					}
					activity.updatePlayPauseButtons(true);
					activity.resetProgressTicker();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeText("0:00");
					break;

				case Stopped:
					activity.resetProgress();
					activity.updatePlayPauseButtons(false);
					activity.resetProgressTicker();
					// The title is blanked only when it is not already the no_track text, so that
					// placeholder survives a stop.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;

				case Playing:
					activity.updateNowPlayingUi();
					activity.updatePlayPauseButtons(true);
					activity.resetProgressTicker();
					break;

				case Paused:
					activity.updatePlayPauseButtons(false);
					// Paused starts the ticker through startTimeBlink instead of resetting it as
					// the other states do.
					activity.startTimeBlink();
					break;

				default:
					break;
				}

				/** Update display */
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				// The list is redrawn after every state change so the rows match the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					final int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setTimeText(TimeFormatter.format(position));
				} else {
					final int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
				// Non-empty text is blanked while the service is stopped, unless the title is
				// already no_track. Empty or missing text becomes no_track.
				if (text != null && text.length() != 0) {
					if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped
							&& activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = activity.getString(R.string.no_track);
				}
				activity.setTrackTitle(text);
			} else if (!"com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action)
					&& "com.brivitro.usahits.broadcast.ERROR".equals(action)) {
				// Display error
				String errorMessage = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
				// A missing message leaves the current title in place.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
