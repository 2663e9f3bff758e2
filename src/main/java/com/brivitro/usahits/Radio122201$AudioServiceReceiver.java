/*
 * Turns the audio service's broadcasts into updates on the screen of the activity it was built
 * with. Every broadcast is ignored unless the activity's playlist is the one the service is
 * playing, so the controls never show another list's progress. State changes drive the play and
 * pause buttons, the time blink, the seek bar and the title, and then redraw the list so row
 * markers follow the service. Position, now-playing text and error broadcasts each update only the
 * time or the title.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * This class receives broadcasts from the {@link AudioService}.
 */
public class Radio122201$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity whose views and fields are updated; it registers this receiver in onStart and
	 * unregisters it in onStop, so calls only arrive while it is started.
	 */
	final Radio122201 activity;

	public Radio122201$AudioServiceReceiver(Radio122201 activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Runs on the main thread for each registered action; TRACK_CHANGED is in the filter but
	 * matches none of the branches below, so it changes nothing here.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Checked first because the service may be playing a different playlist than the one
		// shown; all four actions below depend on it.
		if (activity.isPlayingPlaylist()) {
			if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
				intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant and NullPointerException when the STATE extra is missing.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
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
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.stopTimeBlink();
					// Clear track title
					if (activity.statusText != null  &&  ! activity.statusText.equals(activity.getString(R.string.no_track))) {
						// Blanked only when the title does not already read the no-track text, so
						// that message stays visible after a stop.
						activity.setTrackTitle("");
					}
					break;
				case Playing:
					activity.updateNowPlaying(); // updates time and buttons
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startTimeBlink();
					break;
				default:
					break;
				}

				// Redraws every row so the current-track marker follows the new state; the adapter
				// is null until refreshList has run once.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The position is used both as seek bar progress and as the time text, so the
					// bar's range and the formatter share one unit.
					int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track message; a non-empty text arriving while the
				// service is stopped is blanked unless the title already reads no-track, e.g. text
				// "Song A" after a stop gives an empty title.
				if (text == null  ||  text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else if (activity.audioService != null) {
					if (activity.audioService.getState() == PlaybackState.Stopped) {
						if (activity.statusText != null  &&  ! activity.statusText.equals(activity.getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				activity.setTrackTitle(text);
			} else if ("com.brivitro.usahits.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
