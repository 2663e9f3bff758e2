/*
 * Turns playback broadcasts from the audio service into updates on the owning Radio122195
 * activity: play and pause buttons, the blinking time display, the seek bar, the track title and
 * the list rows. Every broadcast is ignored unless the activity's playlist matches the one the
 * service holds, so news about another playlist never touches this screen. The receiver reads and
 * writes the activity's package-level fields (audioService, seekBar, statusText) directly and
 * calls its UI helpers. The activity registers it in onStart and unregisters it in onStop, so it
 * only runs while those views exist.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Handles messages from the audio service, and displays duration
 */
public class Radio122195$AudioServiceReceiver extends BroadcastReceiver {
	final Radio122195 radio;

	public Radio122195$AudioServiceReceiver(Radio122195 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (radio.isPlayingPlaylist()) {
			if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
				int playerType = intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant, and NullPointerException when the STATE extra is
				// missing, so senders must put the exact constant name.
				PlaybackState state = PlaybackState.valueOf(stateName);
				
				switch (state) {
				case Playing:
					radio.updatePlaybackUi();
					radio.updatePlayPauseButtons(true);
					radio.stopBlinking();
					break;
					
				case Paused:
					radio.updatePlayPauseButtons(false);
					radio.startBlinking();
					break;
					
				case Preparing:
					// The service may not be bound yet; the title is then left as it was, and the
					// buttons and progress below are still reset.
					if (radio.audioService != null) {
						radio.setTrackTitle(radio.audioService.getNowPlayingText());
					}
					
					radio.updatePlayPauseButtons(true);
					radio.stopBlinking();
					
					// Preparing zeroes the seek bar and the time text, so the new track starts
					// from 0:00 before its first POSITION_CHANGED arrives.
					if (radio.seekBar != null) {
						radio.seekBar.setProgress(0);
					}
					
					radio.setTimeText("0:00");
					break;
					
				case Stopped:
					radio.resetProgress();
					radio.updatePlayPauseButtons(false);
					radio.stopBlinking();
					
					// The title is cleared only when it holds something other than the no-track
					// string, so that message stays on screen after a stop.
					if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
						radio.setTrackTitle("");
					}
					break;

				default:
					break;
				}
				
				// After any state change the rows are redrawn so they show the new current or
				// playing track; the cast assumes the list adapter is a BaseAdapter.
				BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
				if (radio.seekBar != null) {
					// A missing extra counts as position 0; the same value drives both the seek
					// bar and the formatted time, and only the time text changes when no seek bar
					// was found.
					int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(position);
					radio.setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
					radio.setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
				
				// An empty or missing text shows the no-track string. If the service is stopped
				// and the title shows anything else, the new text is replaced with "", matching
				// what the Stopped case does.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = radio.getString(R.string.no_track);
				} else if (radio.audioService != null && radio.audioService.getState() == PlaybackState.Stopped) {
					if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				
				radio.setTrackTitle(nowPlayingText);
			} else if (!"com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action)
					&& "com.brivitro.usahits.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this branch, since TRACK_CHANGED fails the first test; an
				// error without a message leaves the title as it is.
				String message = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
				
				if (message != null) {
					radio.setTrackTitle(message);
				}
			}
		}
	}
}
