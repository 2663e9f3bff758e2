/*
 * Updates the radio activity's play controls, seek bar, elapsed time and track title from the
 * audio service's broadcasts. Every broadcast is ignored unless the activity's playlist matches
 * the one the service holds, so news about another playlist leaves this screen alone. State
 * changes start or stop the progress ticker and switch the buttons. Position changes move the seek
 * bar and time, and text changes and errors overwrite the title. The activity creates it with
 * itself, registers it in onStart and unregisters it in onStop, so it only runs while the activity
 * is started.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SeekBar;

public class AudioServiceReceiver extends BroadcastReceiver {
	final Radio122188 radio;

	public AudioServiceReceiver( Radio122188 radio ) {
		super();
		
		this.radio = radio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		// This is the gate for all five actions: it is false when the service is unbound, the
		// activity has no playlist, or the service's playlist does not match.
		if (radio.isPlayingThisPlaylist()) {

			if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
				final int playerType = intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
				
				// Enum.valueOf throws IllegalArgumentException for a name PlaybackState does not
				// define, and NullPointerException if the STATE extra is absent, so the sender
				// must always supply a valid state name.
				final PlaybackState state = PlaybackState.valueOf(stateName);
				switch ( state ) {
				case Preparing:
					// Preparing shows the new title before audio starts, resets the seek bar and
					// time to zero, and starts the ticker only when both the ticker and the time
					// view exist.
					if ( radio.audioService != null ) {
						radio.setTrackTitle(radio.audioService.getNowPlayingText());
					}
					radio.setPlayControlsVisible(true);

					if ( ( radio.progressTicker != null ) && ( radio.timeCurrent != null ) ) {
						radio.progressTicker.start();
						
						radio.timeCurrent.setVisibility(View.VISIBLE);
					}
					
					if ( radio.seekBar != null ) {
						radio.seekBar.setProgress(0);
					}
					
					radio.setTimeCurrent("0:00");
					break;
					
				case Stopped:
					// onStop nulls seekBar, so a Stopped broadcast arriving afterwards looks the
					// view up again before resetting it.
					if ( radio.seekBar == null ) {
						radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
					}
					
					if ( radio.seekBar != null ) {
						radio.seekBar.setProgress(0);
					}
					
					radio.setTimeCurrent("0:00");
					
					radio.setPlayControlsVisible(false);
					
					if ( ( radio.progressTicker != null ) && ( radio.timeCurrent != null ) ) {
						radio.progressTicker.stop();
						
						radio.timeCurrent.setVisibility(View.VISIBLE);
					}
					
					// A real track title is blanked when playback stops, but the "no track"
					// placeholder is left on screen, so a stopped player still says there is
					// nothing playing.
					if ( ( radio.statusText != null ) && ( !radio.statusText.equals(radio.getString(R.string.no_track) ) ) ) {
						radio.setTrackTitle("");
					}
					
					break;
					
				case Playing:
					// Playing first lets updatePlaybackUi refresh title and time, then forces the
					// pause button on, whatever isPlaying reported.
					radio.updatePlaybackUi();
					
					radio.setPlayControlsVisible(true);
					
					if ( ( radio.progressTicker != null ) && ( radio.timeCurrent != null ) ) {
						radio.progressTicker.start();
						
						radio.timeCurrent.setVisibility(View.VISIBLE);
					}
					
					break;
					
				// Paused hides the pause button and stops the ticker but leaves the time view and
				// its text as they were, so the last position stays visible.
				case Paused:
					radio.setPlayControlsVisible(false);

					if ( ( radio.progressTicker != null ) ) {
						radio.progressTicker.stop();
					}
					
					break;

				default:
					break;
				}

				ListAdapter listAdapter = radio.getListAdapter();
				// The list adapter is cast to BaseAdapter, so the activity must install a
				// BaseAdapter subclass, as its refreshList does with PlaylistAdapter. Redrawing
				// the list lets rows show the new playback state after any state change.
				BaseAdapter adapter = (listAdapter != null) ? (BaseAdapter) listAdapter : null;

				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches format the position with TimeFormatter; the only difference is
				// whether a seek bar exists to move.
				if ( radio.seekBar != null ) {
					int seekPosition = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(seekPosition);
					radio.setTimeCurrent(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
					radio.setTimeCurrent(TimeFormatter.format(seekPosition));
				}
			} else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
				
				// A missing or empty text becomes the "no track" string. A real text is blanked
				// while the service is stopped and the title already shows something other than
				// that placeholder, matching the Stopped case above.
				if ( ( nowPlayingText == null ) || ( nowPlayingText.length() == 0 ) ) {
					nowPlayingText = radio.getString(R.string.no_track);
				} else if ((radio.audioService != null)
						&& (radio.audioService.getState() == PlaybackState.Stopped)
						&& ((radio.statusText != null) && 
								(!radio.statusText.equals(radio.getString(R.string.no_track) ))) ) {
					nowPlayingText = "";
				}

				radio.setTrackTitle(nowPlayingText);
				
			} else if ("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.brivitro.usahits.broadcast.ERROR".equals(action)) {
				// An error without a message leaves the current title unchanged.
				String errorMessage = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
				
				if ( errorMessage != null ) {
					radio.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
