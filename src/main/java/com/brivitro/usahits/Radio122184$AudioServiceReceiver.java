/*
 * Maps each playback broadcast to view updates on the activity that registered it in onStart.
 * STATE_CHANGED drives buttons, seek bar, time text and the paused blink; POSITION_CHANGED moves
 * the seek bar and time; NOW_PLAYING_TEXT_CHANGED and ERROR set the title line. All updates go
 * through the activity's fields and helpers, which look up again any views that onStop dropped.
 * TRACK_CHANGED is part of the registered filter but matches no branch here.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the player controls from AudioService broadcasts. All broadcasts are ignored unless the
 * service is playing this activity's playlist.
 */
public class Radio122184$AudioServiceReceiver
		extends BroadcastReceiver {

	final Radio122184 radio;

	public Radio122184$AudioServiceReceiver(final Radio122184 radio) {
		this.radio = radio;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (this.radio.isPlayingPlaylist() == false) {
			return;
		}
		if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {

			final String stateText = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
			intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
			// valueOf throws on a missing or unknown state name.
			final PlaybackState state = PlaybackState.valueOf(stateText);
			switch (state) {
			case Preparing: {
				// Preparing shows the pause button at once, before audio starts, and restarts the
				// time display at 0:00.
				if (this.radio.audioService != null) {
					this.radio.setTrackTitle(this.radio.audioService.getTrackTitle());
				}
				this.radio.updatePlayPauseButtons(true);
				if ((this.radio.visibilityController != null) && (this.radio.timeView != null)) {
					this.radio.visibilityController.stop();
					this.radio.timeView.setVisibility(View.VISIBLE);
				}
				if (this.radio.seekBar != null) {
					this.radio.seekBar.setProgress(0);
				}
				this.radio.setTimeText("0:00");
				break;
			}
			case Stopped: {
				// onStop nulled seekBar, so Stopped looks it up again; the other cases just skip a
				// null one.
				if (this.radio.seekBar == null) {
					this.radio.seekBar = (SeekBar) this.radio.findViewById( R.id.seekbar);
				}
				if (this.radio.seekBar != null) {
					this.radio.seekBar.setProgress(0);
				}
				this.radio.setTimeText("0:00");
				this.radio.updatePlayPauseButtons(false);
				if ((this.radio.visibilityController != null) && (this.radio.timeView != null)) {
					this.radio.visibilityController.stop();
					this.radio.timeView.setVisibility(View.VISIBLE);
				}

				// Example: a title "Song" is blanked to empty, while the no_track placeholder or a
				// null statusText is left as it is.
				if ((this.radio.statusText != null) &&
						(this.radio.statusText.equals(this.radio.getString(R.string.no_track)) == false)) {
					this.radio.setTrackTitle("");
				}
				break;
			}
			case Playing: {
				// updateNowPlaying refreshes the time text and, while the service is active,
				// schedules the progress runnable.
				this.radio.updateNowPlaying();

				this.radio.updatePlayPauseButtons(true);
				if ((this.radio.visibilityController != null) && (this.radio.timeView != null)) {
					this.radio.visibilityController.stop();
					this.radio.timeView.setVisibility(View.VISIBLE);
				}
				break;
			}
			// Paused starts the visibility controller; every other state stops it and shows the
			// time view again.
			case Paused : {
				this.radio.updatePlayPauseButtons(false);
				if (this.radio.visibilityController != null) {
					this.radio.visibilityController.start();
				}
				break;
			}
			default: {
				// Do nothing
				break;
			}
			}

			// Rows are redrawn after any state change so per-row state follows playback.
			final BaseAdapter listAdapter = (BaseAdapter) this.radio.getListAdapter();
			// The adapter is null until refreshList has run once.
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
		else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
			// The time text is updated even when there is no progress bar.
			if (this.radio.seekBar != null) {
				// Example: with no SEEK_POSITION extra, 0 goes to both the seek bar and
				// TimeFormatter, so both views use the same unit.
				final int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
				this.radio.seekBar.setProgress(position);
				this.radio.setTimeText(TimeFormatter.format(position));
			}
			else {
				final int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
				this.radio.setTimeText(TimeFormatter.format(position));
			}
		}
		else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)) {
			// Example: "Song" arriving while the service is Stopped and the title is not the
			// placeholder becomes an empty string, and null or empty text becomes the no_track
			// string.
			String message = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
			// Empty text is replaced by the no_track placeholder. While the service is stopped and
			// the title is not that placeholder, incoming text is blanked so the stopped title
			// stays empty.
			if ((message != null) && (message.length() != 0)) {
				if ((this.radio.audioService != null) &&
						(this.radio.audioService.getState() == PlaybackState.Stopped) &&
						(this.radio.statusText != null) &&
						(this.radio.statusText.equals(this.radio.getString(R.string.no_track)) == false)) {
					message = "";
				}
			}
			else {
				message = this.radio.getString(R.string.no_track);
			}
			this.radio.setTrackTitle(message);
		}
		else if ("com.brivitro.usahits.broadcast.ERROR".equals(action)) {
			// A broadcast without a message leaves the current title unchanged.
			final String errorMessage = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
			if (errorMessage != null) {
				this.radio.setTrackTitle(errorMessage);
			}
		}
	}
}
