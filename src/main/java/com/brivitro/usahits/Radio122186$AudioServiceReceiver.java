/*
 * Turns audio-service broadcasts into updates of the Radio122186 screen. State changes switch the
 * play and pause buttons, rewind or blink the time display and redraw the list. Position changes
 * move the seek bar and time text, and now-playing text and error messages replace the track
 * title. The receiver keeps the activity it was built with and reads and writes that activity's
 * fields directly. The activity registers it in onStart and unregisters it in onStop, so it only
 * sees broadcasts while the screen is started.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio122186$AudioServiceReceiver extends BroadcastReceiver {
	final Radio122186 activity;
	
	public Radio122186$AudioServiceReceiver(Radio122186 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Only update the UI while the service is playing our playlist.
		if (activity.isPlayingPlaylist()) {

			if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
				
				// Update the UI in response to messages sent by the service.

				String stateString = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
				
				int playerType = intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
				
				// Enum valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing, so the sender must always
				// supply a valid state name.
				PlaybackState state = PlaybackState.valueOf(stateString);
				
				switch (state) {
				// While buffering, the buttons already show the playing state and any pause blink
				// stops. The seek bar and clock are rewound to 0:00 until position broadcasts
				// arrive.
				case Preparing: /* buffering */

					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}

					Radio122186.setPlayingState(activity, true);

					Radio122186.stopProgressBlink(activity);

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					Radio122186.showTimeText(activity, "0:00");

					break;
					
				case Stopped:
					
					Radio122186.resetProgress(activity);
					
					Radio122186.setPlayingState(activity, false);

					Radio122186.stopProgressBlink(activity);
					
					// The title is cleared only when it does not already read the no-track string,
					// so that placeholder survives a stop.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					
					break;
					
				case Playing:
					Radio122186.isAlbumArtEnabled();
					Radio122186.isTimerEnabled();

					activity.updateNowPlayingUi();
					
					Radio122186.setPlayingState(activity, true);
					
					Radio122186.stopProgressBlink(activity);
					
					break;
	                                                
				// Only Paused starts the blinking time text through the progress ticker;
				// Preparing, Stopped and Playing all stop it.
				case Paused:
					Radio122186.setPlayingState(activity, false);
					
					Radio122186.startProgressBlink(activity);
					
					break;
				}
				
				// The adapter is null until a playlist has been shown. Notifying it redraws the
				// visible rows so that their playback-state display follows the new state.
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null) {
					// refresh the visible list to hint that playback state has changed
					listAdapter.notifyDataSetChanged();
					listAdapter = null;
				}
			} else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {

				// Update position
				if (activity.seekBar != null) {
					// A missing position extra reads as 0. Without a bound seek bar, only the time
					// text is updated from the same extra.
					int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
					
					activity.seekBar.setProgress(position);
					
					Radio122186.showTimeText(activity, Radio122186.formatTime(position));
				} else {
					Radio122186.isTimerEnabled();
					
					int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
					
					Radio122186.showTimeText(activity, Radio122186.formatTime(position));
				}

			} else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Radio122186.isNowPlayingTextEnabled();
				
				String text = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
				
				// Missing or empty text shows the no-track string instead of a blank title.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else {
					
					// While stopped, clear the title unless it already
					// shows "No track".
					if (activity.audioService != null && 
							activity.audioService.getPlaybackState() == PlaybackState.Stopped && 
							activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				}
				
				activity.setTrackTitle(text);
			} else if ("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update when the track changes.
			} else if ("com.brivitro.usahits.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");

				// A broadcast without a message leaves the current title unchanged.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
